package com.evnoren.arbokatapp.model;

import java.util.Map;

/**
 * Immutable row of tbl_Baum: the position X/Y and every column value by column name.
 */
public class Baum {
    private final Double x;
    private final Double y;
    private final Map<String, Object> attributes;

    public Baum(Double x, Double y, Map<String, Object> attributes) {
        this.x = x;
        this.y = y;
        this.attributes = attributes;
    }

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
