// Stand-in for the ArcGIS Runtime SDK class TileCache.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.loadable.Loadable;

public class TileCache extends Loadable {

    public TileCache(String path) {
        super(path, true);
    }

    public String getPath() {
        return getSource();
    }
}
