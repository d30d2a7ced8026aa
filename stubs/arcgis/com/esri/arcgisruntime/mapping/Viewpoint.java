// Stand-in for the ArcGIS Runtime SDK class Viewpoint.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Point;

public class Viewpoint {

    private final Geometry targetGeometry;
    private final double targetScale;

    public Viewpoint(Geometry targetGeometry) {
        this.targetGeometry = targetGeometry;
        this.targetScale = Double.NaN;
    }

    public Viewpoint(Point center, double scale) {
        this.targetGeometry = center;
        this.targetScale = scale;
    }

    public Geometry getTargetGeometry() {
        return targetGeometry;
    }

    // NaN when the viewpoint fits its geometry into the view.
    public double getTargetScale() {
        return targetScale;
    }
}
