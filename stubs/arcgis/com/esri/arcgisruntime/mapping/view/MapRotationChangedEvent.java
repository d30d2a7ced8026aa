// Stand-in for the ArcGIS Runtime SDK class MapRotationChangedEvent.
package com.esri.arcgisruntime.mapping.view;

public class MapRotationChangedEvent {

    private final MapView source;

    public MapRotationChangedEvent(MapView source) {
        this.source = source;
    }

    public MapView getSource() {
        return source;
    }
}
