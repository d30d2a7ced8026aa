// Stand-in for the ArcGIS Runtime SDK class PolylineBuilder.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Only copies and rebuilds, without the getParts and addPoint of the SDK builder.
 */
public class PolylineBuilder {

    private final List<List<Point>> parts = new ArrayList<>();
    private final SpatialReference spatialReference;

    public PolylineBuilder(Polyline polyline) {
        spatialReference = polyline.getSpatialReference();
        for (List<Point> part : polyline.parts)
            parts.add(new ArrayList<>(part));
    }

    public Polyline toGeometry() {
        return new Polyline(parts, spatialReference);
    }
}
