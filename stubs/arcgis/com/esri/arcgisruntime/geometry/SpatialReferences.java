// Stand-in for the ArcGIS Runtime SDK class SpatialReferences.
package com.esri.arcgisruntime.geometry;

public final class SpatialReferences {

    private static final SpatialReference WEB_MERCATOR = SpatialReference.create(3857);
    private static final SpatialReference WGS84 = SpatialReference.create(4326);

    private SpatialReferences() {
    }

    public static SpatialReference getWebMercator() {
        return WEB_MERCATOR;
    }

    public static SpatialReference getWgs84() {
        return WGS84;
    }
}
