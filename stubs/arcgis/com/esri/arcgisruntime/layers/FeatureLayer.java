// Stand-in for the ArcGIS Runtime SDK class FeatureLayer.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.data.FeatureTable;

public class FeatureLayer extends Layer {

    private final FeatureTable featureTable;

    public FeatureLayer(FeatureTable featureTable) {
        super(null, false, "");
        this.featureTable = featureTable;
    }
}
