// Stand-in for the ArcGIS Runtime SDK class Basemap.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.layers.Layer;

public class Basemap {

    public enum Type { OPEN_STREET_MAP }

    private static final String SERVICES = "https://services.arcgisonline.com/ArcGIS/rest/services/";

    private final LayerList baseLayers = new LayerList();

    public Basemap() {
    }

    public Basemap(Layer baseLayer) {
        baseLayers.add(baseLayer);
    }

    public static Basemap createTopographic() {
        return new Basemap(new ArcGISTiledLayer(SERVICES + "World_Topo_Map/MapServer"));
    }

    public static Basemap createStreets() {
        return new Basemap(new ArcGISTiledLayer(SERVICES + "World_Street_Map/MapServer"));
    }

    /**
     * Imagery tiles only, with no label layer as the SDK version has.
     */
    public static Basemap createImageryWithLabelsVector() {
        return new Basemap(new ArcGISTiledLayer(SERVICES + "World_Imagery/MapServer"));
    }

    public LayerList getBaseLayers() {
        return baseLayers;
    }
}
