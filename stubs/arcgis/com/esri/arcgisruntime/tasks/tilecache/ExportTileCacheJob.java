// Stand-in for the ArcGIS Runtime SDK class ExportTileCacheJob.
package com.esri.arcgisruntime.tasks.tilecache;

import com.esri.arcgisruntime.concurrent.Job;
import com.esri.arcgisruntime.data.TileCache;

import java.io.IOException;

// Writes an empty tile package at the requested path.
public class ExportTileCacheJob extends Job<TileCache> {

    private final String path;

    ExportTileCacheJob(String path) {
        this.path = path;
    }

    @Override
    protected TileCache run() throws IOException {
        createEmptyFile(path);
        return new TileCache(path);
    }
}
