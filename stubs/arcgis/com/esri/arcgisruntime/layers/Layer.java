// Stand-in for the ArcGIS Runtime SDK class Layer.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.loadable.Loadable;

public abstract class Layer extends Loadable {

    private final String attribution;
    private volatile String name = "";

    protected Layer(String source, boolean fileBased, String attribution) {
        super(source, fileBased);
        this.attribution = attribution;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAttribution() {
        return attribution;
    }

    // No tiling scheme is read, so there is no scale limit.
    public double getMinScale() {
        return 0;
    }

    public double getMaxScale() {
        return 0;
    }
}
