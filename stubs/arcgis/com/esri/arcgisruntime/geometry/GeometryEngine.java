// Stand-in for the ArcGIS Runtime SDK class GeometryEngine.
package com.esri.arcgisruntime.geometry;

import org.locationtech.jts.algorithm.Area;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.util.GeometryFixer;

import java.util.ArrayList;
import java.util.List;

// Planar operations go to JTS; projection covers WGS84 and spherical Web Mercator.
public final class GeometryEngine {

    private static final GeometryFactory FACTORY = new GeometryFactory();
    private static final double RADIUS = 6378137.0;

    private GeometryEngine() {
    }

    // Positive for clockwise rings.
    public static double area(Polygon polygon) {
        double area = 0;
        for (List<Point> ring : polygon.parts)
            area += Area.ofRingSigned(coordinates(ring, true));
        return area;
    }

    public static Polygon buffer(Geometry geometry, double distance) {
        return toPolygon(jts(geometry).buffer(distance), geometry.getSpatialReference());
    }

    public static boolean intersects(Geometry a, Geometry b) {
        return jts(a).intersects(jts(b));
    }

    // NaN when either geometry is empty.
    public static double distanceBetween(Geometry a, Geometry b) {
        org.locationtech.jts.geom.Geometry ja = jts(a), jb = jts(b);
        return ja.isEmpty() || jb.isEmpty() ? Double.NaN : ja.distance(jb);
    }

    /**
     * Only polygons are changed here, repaired by JTS; every other geometry comes back as given,
     * whereas the SDK simplifies all geometry types.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Geometry> T simplify(T geometry) {
        if (!(geometry instanceof Polygon))
            return geometry;
        return (T) toPolygon(GeometryFixer.fix(jts(geometry)), geometry.getSpatialReference());
    }

    /**
     * Only WGS84 and Web Mercator are handled here; any other pair throws
     * IllegalArgumentException, whereas the SDK projects between any spatial references it
     * supports.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Geometry> T project(T geometry, SpatialReference to) {
        SpatialReference from = geometry.getSpatialReference();
        if (from == null || from.equals(to))
            return geometry;
        if (geometry instanceof Point)
            return (T) project((Point) geometry, to);
        if (geometry instanceof Envelope) {
            Envelope e = (Envelope) geometry;
            Point min = project(new Point(e.getXMin(), e.getYMin(), from), to);
            Point max = project(new Point(e.getXMax(), e.getYMax(), from), to);
            return (T) new Envelope(min.getX(), min.getY(), max.getX(), max.getY(), to);
        }
        List<List<Point>> parts = new ArrayList<>();
        for (List<Point> part : ((Multipart) geometry).parts) {
            List<Point> projected = new ArrayList<>();
            for (Point p : part)
                projected.add(project(p, to));
            parts.add(projected);
        }
        return (T) (geometry instanceof Polygon ? new Polygon(parts, to) : new Polyline(parts, to));
    }

    private static Point project(Point p, SpatialReference to) {
        int from = p.getSpatialReference().wkid;
        if (from == 3857 && to.wkid == 4326) {
            double lat = 2 * Math.atan(Math.exp(p.getY() / RADIUS)) - Math.PI / 2;
            return new Point(Math.toDegrees(p.getX() / RADIUS), Math.toDegrees(lat), to);
        }
        if (from == 4326 && to.wkid == 3857) {
            double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(p.getY()) / 2));
            return new Point(RADIUS * Math.toRadians(p.getX()), RADIUS * y, to);
        }
        throw new IllegalArgumentException("Unsupported projection " + from + " -> " + to.wkid);
    }

    private static Coordinate[] coordinates(List<Point> points, boolean closed) {
        int n = points.size();
        boolean close = closed && n >= 3;
        Coordinate[] c = new Coordinate[close ? n + 1 : n];
        for (int i = 0; i < n; i++)
            c[i] = new Coordinate(points.get(i).getX(), points.get(i).getY());
        if (close)
            c[n] = c[0];
        return c;
    }

    private static org.locationtech.jts.geom.Geometry jts(Geometry geometry) {
        if (geometry instanceof Point)
            return FACTORY.createPoint(new Coordinate(((Point) geometry).getX(), ((Point) geometry).getY()));
        if (geometry instanceof Envelope) {
            Envelope e = (Envelope) geometry;
            return FACTORY.toGeometry(new org.locationtech.jts.geom.Envelope(e.getXMin(), e.getXMax(), e.getYMin(), e.getYMax()));
        }
        boolean closed = geometry instanceof Polygon;
        List<org.locationtech.jts.geom.Geometry> pieces = new ArrayList<>();
        for (List<Point> part : ((Multipart) geometry).parts) {
            Coordinate[] c = coordinates(part, closed);
            if (closed && c.length >= 4)
                pieces.add(FACTORY.createPolygon(c));
            else if (c.length >= 2)
                pieces.add(FACTORY.createLineString(c));
            else if (c.length == 1)
                pieces.add(FACTORY.createPoint(c[0]));
        }
        return FACTORY.buildGeometry(pieces);
    }

    // Outer rings clockwise, holes counter-clockwise, closing point dropped.
    private static Polygon toPolygon(org.locationtech.jts.geom.Geometry geometry, SpatialReference sr) {
        List<List<Point>> rings = new ArrayList<>();
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            if (!(geometry.getGeometryN(i) instanceof org.locationtech.jts.geom.Polygon) || geometry.getGeometryN(i).isEmpty())
                continue;
            org.locationtech.jts.geom.Polygon polygon = (org.locationtech.jts.geom.Polygon) geometry.getGeometryN(i);
            rings.add(ring(polygon.getExteriorRing(), true, sr));
            for (int h = 0; h < polygon.getNumInteriorRing(); h++)
                rings.add(ring(polygon.getInteriorRingN(h), false, sr));
        }
        return new Polygon(rings, sr);
    }

    private static List<Point> ring(LineString line, boolean clockwise, SpatialReference sr) {
        Coordinate[] c = line.getCoordinates();
        boolean reverse = Orientation.isCCW(c) == clockwise;
        List<Point> points = new ArrayList<>();
        for (int i = 0; i < c.length - 1; i++) {
            Coordinate k = c[reverse ? c.length - 1 - i : i];
            points.add(new Point(k.x, k.y, sr));
        }
        return points;
    }
}
