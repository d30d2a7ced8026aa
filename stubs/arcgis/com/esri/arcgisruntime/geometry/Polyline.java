// Stand-in for the ArcGIS Runtime SDK class Polyline.
package com.esri.arcgisruntime.geometry;

import java.util.List;

public final class Polyline extends Multipart {

    Polyline(List<List<Point>> parts, SpatialReference spatialReference) {
        super(parts, spatialReference, false);
    }
}
