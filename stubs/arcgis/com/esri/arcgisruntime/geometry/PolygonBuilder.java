// Stand-in for the ArcGIS Runtime SDK class PolygonBuilder.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Only a point collection can start this builder, unlike the SDK, which also builds from a spatial
 * reference or a polygon and has isSketchValid.
 */
public class PolygonBuilder {

    private final PartCollection parts = new PartCollection();
    private final SpatialReference spatialReference;

    public PolygonBuilder(PointCollection points) {
        spatialReference = points.spatialReference;
        Part part = new Part();
        part.points.addAll(points);
        parts.add(part);
    }

    public PartCollection getParts() {
        return parts;
    }

    public void addPointsToPart(int partIndex, Iterable<Point> points) {
        for (Point point : points)
            parts.get(partIndex).addPoint(point);
    }

    public void addPoint(Point point) {
        if (parts.isEmpty())
            parts.add(new Part());
        parts.get(parts.size() - 1).addPoint(point);
    }

    public Polygon toGeometry() {
        List<List<Point>> rings = new ArrayList<>();
        for (Part part : parts)
            rings.add(new ArrayList<>(part.points));
        return new Polygon(rings, spatialReference);
    }

    // The outline as a closed line: the first vertex is repeated at the end.
    public Polyline toPolyline() {
        List<List<Point>> lines = new ArrayList<>();
        for (Part part : parts) {
            List<Point> line = new ArrayList<>(part.points);
            if (!line.isEmpty())
                line.add(line.get(0));
            lines.add(line);
        }
        return new Polyline(lines, spatialReference);
    }
}
