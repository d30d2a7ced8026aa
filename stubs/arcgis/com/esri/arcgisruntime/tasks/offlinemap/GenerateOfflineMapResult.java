// Stand-in for the ArcGIS Runtime SDK class GenerateOfflineMapResult.
package com.esri.arcgisruntime.tasks.offlinemap;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.layers.Layer;

import java.util.HashMap;
import java.util.Map;

public class GenerateOfflineMapResult {

    /**
     * Always false here, while ArcGIS Runtime reports layers or tables that failed.
     */
    public boolean hasErrors() {
        return false;
    }

    public Map<Layer, ArcGISRuntimeException> getLayerErrors() {
        return new HashMap<>();
    }

    public Map<FeatureTable, ArcGISRuntimeException> getTableErrors() {
        return new HashMap<>();
    }
}
