// Stand-in for the ArcGIS Runtime SDK class Geodatabase.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.loadable.Loadable;

import java.util.ArrayList;
import java.util.List;

public class Geodatabase extends Loadable {

    public Geodatabase(String path) {
        super(path, true);
    }

    // The file's contents are not read, so it offers no tables.
    public List<GeodatabaseFeatureTable> getGeodatabaseFeatureTables() {
        return new ArrayList<>();
    }
}
