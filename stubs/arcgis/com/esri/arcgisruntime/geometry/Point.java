// Stand-in for the ArcGIS Runtime SDK class Point.
package com.esri.arcgisruntime.geometry;

import java.util.Objects;

/**
 * Holds x and y only, without the z and m values and the getZ and getM of the SDK Point.
 */
public final class Point extends Geometry {

    private final double x;
    private final double y;

    public Point(double x, double y) {
        this(x, y, null);
    }

    public Point(double x, double y, SpatialReference spatialReference) {
        super(spatialReference);
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public Envelope getExtent() {
        return new Envelope(x, y, x, y, getSpatialReference());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Point))
            return false;
        Point p = (Point) o;
        return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0
                && Objects.equals(getSpatialReference(), p.getSpatialReference());
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, getSpatialReference());
    }
}
