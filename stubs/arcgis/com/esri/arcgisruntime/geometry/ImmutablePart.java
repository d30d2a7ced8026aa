// Stand-in for the ArcGIS Runtime SDK class ImmutablePart.
package com.esri.arcgisruntime.geometry;

import java.util.AbstractList;
import java.util.List;

// A closed part (polygon ring) has one segment per vertex, the last one back to the first vertex.
public final class ImmutablePart extends AbstractList<Segment> {

    private final List<Point> points;
    private final boolean closed;

    ImmutablePart(List<Point> points, boolean closed) {
        this.points = points;
        this.closed = closed;
    }

    @Override
    public Segment get(int index) {
        int n = points.size();
        int end = closed ? (index + 1) % n : Math.min(index + 1, n - 1);
        return new Segment(points.get(index), points.get(end));
    }

    @Override
    public int size() {
        int n = points.size();
        return n == 0 ? 0 : closed ? n : Math.max(n - 1, 1);
    }

    public Point getPoint(int index) {
        return points.get(index);
    }
}
