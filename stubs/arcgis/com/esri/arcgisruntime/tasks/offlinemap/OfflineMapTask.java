// Stand-in for the ArcGIS Runtime SDK class OfflineMapTask.
package com.esri.arcgisruntime.tasks.offlinemap;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.mapping.ArcGISMap;

public class OfflineMapTask {

    private final ArcGISMap onlineMap;

    public OfflineMapTask(ArcGISMap onlineMap) {
        this.onlineMap = onlineMap;
    }

    // The item is not fetched, so its title is the item id at the end of the map's URL.
    public ListenableFuture<GenerateOfflineMapParameters> createDefaultGenerateOfflineMapParametersAsync(Geometry areaOfInterest) {
        onlineMap.loadAsync();
        String uri = String.valueOf(onlineMap.getUri());
        String title = uri.substring(Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('=')) + 1);
        return ListenableFuture.completed(new GenerateOfflineMapParameters(title));
    }

    public ListenableFuture<OfflineMapCapabilities> getOfflineMapCapabilitiesAsync(GenerateOfflineMapParameters parameters) {
        return ListenableFuture.completed(new OfflineMapCapabilities());
    }

    public GenerateOfflineMapJob generateOfflineMap(GenerateOfflineMapParameters parameters, String downloadDirectory) {
        return new GenerateOfflineMapJob(downloadDirectory);
    }
}
