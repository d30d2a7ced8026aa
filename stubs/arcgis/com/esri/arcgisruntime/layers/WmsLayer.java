// Stand-in for the ArcGIS Runtime SDK class WmsLayer.
package com.esri.arcgisruntime.layers;

import java.util.ArrayList;
import java.util.List;

public class WmsLayer extends Layer {

    private final List<String> layerNames;

    public WmsLayer(String url, List<String> layerNames) {
        super(url, false, "");
        this.layerNames = new ArrayList<>(layerNames);
    }
}
