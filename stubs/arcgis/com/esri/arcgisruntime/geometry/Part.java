// Stand-in for the ArcGIS Runtime SDK class Part.
package com.esri.arcgisruntime.geometry;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

// A mutable open chain of vertices; n vertices make n - 1 segments, a single vertex one degenerate segment.
public final class Part extends AbstractList<Segment> {

    /**
     * The vertices are read only by package code here, without the getPointCount and getPoint of
     * the SDK Part.
     */
    final List<Point> points = new ArrayList<>();

    Part() {
    }

    public Part(ImmutablePart part) {
        if (!part.isEmpty()) {
            points.add(part.get(0).getStartPoint());
            for (Segment segment : part)
                points.add(segment.getEndPoint());
        }
    }

    public Part(Part part) {
        points.addAll(part.points);
    }

    @Override
    public Segment get(int index) {
        return points.size() == 1 ? new Segment(points.get(0), points.get(0)) : new Segment(points.get(index), points.get(index + 1));
    }

    @Override
    public int size() {
        return points.size() <= 1 ? points.size() : points.size() - 1;
    }

    @Override
    public Segment remove(int index) {
        Segment segment = get(index);
        if (points.size() <= 2)
            points.clear();
        else
            points.remove(index + 1);
        return segment;
    }

    @Override
    public void clear() {
        points.clear();
    }

    public void addPoint(Point point) {
        points.add(point);
    }
}
