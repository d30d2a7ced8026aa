// Stand-in for the ArcGIS Runtime SDK class SimpleFillSymbol.
package com.esri.arcgisruntime.symbology;

public class SimpleFillSymbol extends Symbol {

    /**
     * Only SOLID exists here; ArcGIS Runtime also has hatched and empty fill styles.
     */
    public enum Style { SOLID }

    private final Style style;
    private volatile int color;
    private final SimpleLineSymbol outline;

    public SimpleFillSymbol(Style style, int color, SimpleLineSymbol outline) {
        this.style = style;
        this.color = color;
        this.outline = outline;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
