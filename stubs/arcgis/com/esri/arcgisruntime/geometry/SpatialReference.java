// Stand-in for the ArcGIS Runtime SDK class SpatialReference.
package com.esri.arcgisruntime.geometry;

public final class SpatialReference {

    final int wkid;

    private SpatialReference(int wkid) {
        this.wkid = wkid;
    }

    // 102100 is the older id of Web Mercator (3857).
    public static SpatialReference create(int wkid) {
        return new SpatialReference(wkid == 102100 ? 3857 : wkid);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SpatialReference && ((SpatialReference) o).wkid == wkid;
    }

    @Override
    public int hashCode() {
        return wkid;
    }
}
