// Stand-in for the ArcGIS Runtime SDK class ArcGISMap.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.layers.OpenStreetMapLayer;
import com.esri.arcgisruntime.loadable.Loadable;

public class ArcGISMap extends Loadable {

    private final LayerList operationalLayers = new LayerList();
    private final SpatialReference spatialReference;
    private volatile Basemap basemap = new Basemap();
    private volatile double maxScale;

    public ArcGISMap(SpatialReference spatialReference) {
        super(null, false);
        this.spatialReference = spatialReference;
    }

    // The initial position is not applied: the view keeps its current viewpoint.
    public ArcGISMap(Basemap.Type basemapType, double latitude, double longitude, int levelOfDetail) {
        this(SpatialReferences.getWebMercator());
        basemap = new Basemap(new OpenStreetMapLayer());
    }

    /**
     * The web map is never read, so basemap and layers stay empty; the SDK fills them from it on
     * load.
     */
    public ArcGISMap(String webMapUrl) {
        super(webMapUrl, false);
        spatialReference = null;
    }

    public String getUri() {
        return getSource();
    }

    public Basemap getBasemap() {
        return basemap;
    }

    public void setBasemap(Basemap basemap) {
        this.basemap = basemap;
    }

    public LayerList getOperationalLayers() {
        return operationalLayers;
    }

    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }
}
