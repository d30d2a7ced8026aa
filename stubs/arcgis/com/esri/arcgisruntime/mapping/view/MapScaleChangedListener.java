// Stand-in for the ArcGIS Runtime SDK class MapScaleChangedListener.
package com.esri.arcgisruntime.mapping.view;

public interface MapScaleChangedListener {

    void mapScaleChanged(MapScaleChangedEvent event);
}
