// Stand-in for the ArcGIS Runtime SDK class GenerateOfflineMapJob.
package com.esri.arcgisruntime.tasks.offlinemap;

import com.esri.arcgisruntime.concurrent.Job;

import java.io.File;
import java.io.IOException;

// Leaves the requested download folder (an empty map package) in place.
public class GenerateOfflineMapJob extends Job<GenerateOfflineMapResult> {

    private final String directory;

    GenerateOfflineMapJob(String directory) {
        this.directory = directory;
    }

    @Override
    protected GenerateOfflineMapResult run() throws IOException {
        File folder = new File(directory);
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Cannot create " + directory);
        return new GenerateOfflineMapResult();
    }
}
