// Stand-in for the ArcGIS Runtime SDK class ArcGISTiledLayer.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.data.TileCache;

public class ArcGISTiledLayer extends Layer {

    public ArcGISTiledLayer(String url) {
        super(url, false, "");
    }

    public ArcGISTiledLayer(TileCache tileCache) {
        super(tileCache.getPath(), true, "");
    }
}
