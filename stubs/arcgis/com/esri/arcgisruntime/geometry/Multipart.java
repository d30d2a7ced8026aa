// Stand-in for the ArcGIS Runtime SDK class Multipart.
package com.esri.arcgisruntime.geometry;

import java.util.List;

// Parts are vertex lists; a polygon ring does not repeat its first point at the end.
public abstract class Multipart extends Geometry {

    final List<List<Point>> parts;
    private final boolean closed;

    Multipart(List<List<Point>> parts, SpatialReference spatialReference, boolean closed) {
        super(spatialReference);
        this.parts = parts;
        this.closed = closed;
    }

    public ImmutablePartCollection getParts() {
        return new ImmutablePartCollection(parts, closed);
    }

    @Override
    public Envelope getExtent() {
        double xMin = Double.NaN, yMin = Double.NaN, xMax = Double.NaN, yMax = Double.NaN;
        for (List<Point> part : parts) {
            for (Point p : part) {
                xMin = Double.isNaN(xMin) ? p.getX() : Math.min(xMin, p.getX());
                yMin = Double.isNaN(yMin) ? p.getY() : Math.min(yMin, p.getY());
                xMax = Double.isNaN(xMax) ? p.getX() : Math.max(xMax, p.getX());
                yMax = Double.isNaN(yMax) ? p.getY() : Math.max(yMax, p.getY());
            }
        }
        return new Envelope(xMin, yMin, xMax, yMax, getSpatialReference());
    }
}
