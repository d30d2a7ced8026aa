// Stand-in for the ArcGIS Runtime SDK class Polygon.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polygon extends Multipart {

    /**
     * The SDK also has Polygon(PointCollection) with no spatial reference; this stub does not.
     */
    public Polygon(PointCollection points, SpatialReference spatialReference) {
        this(Collections.singletonList(new ArrayList<>(points)), spatialReference);
    }

    Polygon(List<List<Point>> parts, SpatialReference spatialReference) {
        super(parts, spatialReference, true);
    }
}
