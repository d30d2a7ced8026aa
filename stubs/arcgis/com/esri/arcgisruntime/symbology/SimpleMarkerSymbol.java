// Stand-in for the ArcGIS Runtime SDK class SimpleMarkerSymbol.
package com.esri.arcgisruntime.symbology;

public class SimpleMarkerSymbol extends Symbol {

    /**
     * ArcGIS Runtime also offers DIAMOND and X, which this stub lacks.
     */
    public enum Style { CIRCLE, SQUARE, TRIANGLE, CROSS }

    private final Style style;
    private volatile int color;
    private final float size;
    private SimpleLineSymbol outline;

    public SimpleMarkerSymbol(Style style, int color, float size) {
        this.style = style;
        this.color = color;
        this.size = size;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getSize() {
        return size;
    }

    public void setOutline(SimpleLineSymbol outline) {
        this.outline = outline;
    }
}
