// Stand-in for the ArcGIS Runtime SDK class OfflineMapCapabilities.
package com.esri.arcgisruntime.tasks.offlinemap;

import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.layers.Layer;

import java.util.HashMap;
import java.util.Map;

// Every layer and table can be taken offline.
public class OfflineMapCapabilities {

    public boolean hasErrors() {
        return false;
    }

    public Map<Layer, OfflineCapability> getLayerCapabilities() {
        return new HashMap<>();
    }

    public Map<FeatureTable, OfflineCapability> getTableCapabilities() {
        return new HashMap<>();
    }
}
