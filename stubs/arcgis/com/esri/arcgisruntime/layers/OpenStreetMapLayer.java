// Stand-in for the ArcGIS Runtime SDK class OpenStreetMapLayer.
package com.esri.arcgisruntime.layers;

public class OpenStreetMapLayer extends Layer {

    public OpenStreetMapLayer() {
        super(null, false, "\u00a9 OpenStreetMap contributors");
    }
}
