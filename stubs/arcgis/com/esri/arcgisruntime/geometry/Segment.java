// Stand-in for the ArcGIS Runtime SDK class Segment.
package com.esri.arcgisruntime.geometry;

/**
 * Concrete here, unlike the abstract SDK Segment.
 */
public class Segment {

    private final Point startPoint;
    private final Point endPoint;

    Segment(Point startPoint, Point endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    public Point getStartPoint() {
        return startPoint;
    }

    public Point getEndPoint() {
        return endPoint;
    }
}
