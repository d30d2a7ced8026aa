// Stand-in for the ArcGIS Runtime SDK class ExportTileCacheTask.
package com.esri.arcgisruntime.tasks.tilecache;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.security.Credential;

import java.util.ArrayList;
import java.util.List;

public class ExportTileCacheTask extends Loadable {

    // Scale of level 0 of the Web Mercator tiling scheme at 96 dpi; each level halves it.
    private static final double LEVEL0_SCALE = 591657527.591555;
    private static final int LEVELS = 24;

    private Credential credential;

    public ExportTileCacheTask(String url) {
        super(url, false);
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
    }

    // Levels whose scale lies between minScale and maxScale (0 is no limit).
    public ListenableFuture<ExportTileCacheParameters> createDefaultExportTileCacheParametersAsync(Geometry areaOfInterest,
            double minScale, double maxScale) {
        loadAsync();
        List<Integer> levels = new ArrayList<>();
        for (int level = 0; level < LEVELS; level++) {
            double scale = LEVEL0_SCALE / Math.pow(2, level);
            if ((minScale <= 0 || scale <= minScale) && (maxScale <= 0 || scale >= maxScale))
                levels.add(level);
        }
        return ListenableFuture.completed(new ExportTileCacheParameters(levels));
    }

    public ExportTileCacheJob exportTileCache(ExportTileCacheParameters parameters, String downloadFilePath) {
        return new ExportTileCacheJob(downloadFilePath);
    }
}
