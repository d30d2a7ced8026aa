// Stand-in for the ArcGIS Runtime SDK class SelectionProperties.
package com.esri.arcgisruntime.mapping.view;

public class SelectionProperties {

    private volatile int color;

    public void setColor(int color) {
        this.color = color;
    }
}
