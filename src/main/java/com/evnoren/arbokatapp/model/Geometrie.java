package com.evnoren.arbokatapp.model;

/**
 * Immutable point without an id, ordered by laufendeNr.
 */
public class Geometrie {
    private final int laufendeNr;
    private final double x;
    private final double y;

    public Geometrie(int laufendeNr, double x, double y) {
        this.laufendeNr = laufendeNr;
        this.x = x;
        this.y = y;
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
