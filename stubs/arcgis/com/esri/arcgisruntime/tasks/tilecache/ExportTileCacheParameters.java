// Stand-in for the ArcGIS Runtime SDK class ExportTileCacheParameters.
package com.esri.arcgisruntime.tasks.tilecache;

import java.util.List;

public class ExportTileCacheParameters {

    private final List<Integer> levelIDs;

    ExportTileCacheParameters(List<Integer> levelIDs) {
        this.levelIDs = levelIDs;
    }

    public List<Integer> getLevelIDs() {
        return levelIDs;
    }
}
