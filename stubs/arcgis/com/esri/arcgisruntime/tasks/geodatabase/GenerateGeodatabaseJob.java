// Stand-in for the ArcGIS Runtime SDK class GenerateGeodatabaseJob.
package com.esri.arcgisruntime.tasks.geodatabase;

import com.esri.arcgisruntime.concurrent.Job;
import com.esri.arcgisruntime.data.Geodatabase;

import java.io.IOException;

// Writes an empty geodatabase file at the requested path.
public class GenerateGeodatabaseJob extends Job<Geodatabase> {

    private final String path;

    GenerateGeodatabaseJob(String path) {
        this.path = path;
    }

    @Override
    protected Geodatabase run() throws IOException {
        createEmptyFile(path);
        return new Geodatabase(path);
    }
}
