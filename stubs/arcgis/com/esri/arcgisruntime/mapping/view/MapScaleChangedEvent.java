// Stand-in for the ArcGIS Runtime SDK class MapScaleChangedEvent.
package com.esri.arcgisruntime.mapping.view;

public class MapScaleChangedEvent {

    private final MapView source;

    public MapScaleChangedEvent(MapView source) {
        this.source = source;
    }
}
