// Stand-in for the ArcGIS Runtime SDK class ArcGISMapImageLayer.
package com.esri.arcgisruntime.layers;

public class ArcGISMapImageLayer extends Layer {

    public ArcGISMapImageLayer(String url) {
        super(url, false, "");
    }
}
