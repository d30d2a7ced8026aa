// Stand-in for the ArcGIS Runtime SDK class PointCollection.
package com.esri.arcgisruntime.geometry;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * set is not overridden, so AbstractList throws UnsupportedOperationException, whereas the SDK
 * collection replaces the point.
 */
public final class PointCollection extends AbstractList<Point> {

    private final List<Point> points = new ArrayList<>();
    final SpatialReference spatialReference;

    public PointCollection(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    public PointCollection(Part part) {
        this(part.points.isEmpty() ? null : part.points.get(0).getSpatialReference());
        points.addAll(part.points);
    }

    @Override
    public Point get(int index) {
        return points.get(index);
    }

    @Override
    public int size() {
        return points.size();
    }

    @Override
    public void add(int index, Point point) {
        if (point.getSpatialReference() == null && spatialReference != null)
            point = new Point(point.getX(), point.getY(), spatialReference);
        points.add(index, point);
    }

    @Override
    public Point remove(int index) {
        return points.remove(index);
    }
}
