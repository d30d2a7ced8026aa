// Stand-in for the ArcGIS Runtime SDK class GeodatabaseSyncTask.
package com.esri.arcgisruntime.tasks.geodatabase;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.loadable.Loadable;

public class GeodatabaseSyncTask extends Loadable {

    public GeodatabaseSyncTask(String url) {
        super(url, false);
    }

    /**
     * The extent is ignored here, while ArcGIS Runtime builds the parameters from it and the
     * service.
     */
    public ListenableFuture<GenerateGeodatabaseParameters> createDefaultGenerateGeodatabaseParametersAsync(Envelope extent) {
        return ListenableFuture.completed(new GenerateGeodatabaseParameters());
    }

    public GenerateGeodatabaseJob generateGeodatabase(GenerateGeodatabaseParameters parameters, String path) {
        return new GenerateGeodatabaseJob(path);
    }
}
