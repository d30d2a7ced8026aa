/*
 * Immutable point with an id, a running number and x and y coordinates, all set in the
 * constructor. It matches Geometrie but also carries the id.
 */
package com.evnoren.arbokatapp.model;

public class FeatureGeometrie {
    private final int id;
    private final int laufendeNr;
    private final double x;
    private final double y;

    public FeatureGeometrie(int id, int laufendeNr, double x, double y) {
        this.id = id;
        this.laufendeNr = laufendeNr;
        this.x = x;
        this.y = y;
    }

    public int getId() {
        return id;
    }

    public int getLaufendeNr() {
        return laufendeNr;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
