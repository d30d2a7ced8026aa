// Stand-in for the ArcGIS Runtime SDK class LoadStatusChangedListener.
package com.esri.arcgisruntime.loadable;

public interface LoadStatusChangedListener {

    void loadStatusChanged(LoadStatusChangedEvent event);
}
