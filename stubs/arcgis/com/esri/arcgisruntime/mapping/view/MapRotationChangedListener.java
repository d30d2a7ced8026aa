// Stand-in for the ArcGIS Runtime SDK class MapRotationChangedListener.
package com.esri.arcgisruntime.mapping.view;

public interface MapRotationChangedListener {

    void mapRotationChanged(MapRotationChangedEvent event);
}
