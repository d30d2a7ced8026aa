// Stand-in for the ArcGIS Runtime SDK class MobileMapPackage.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.Loadable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// An existing package file or folder holds one map; its contents are not read.
public class MobileMapPackage extends Loadable {

    private final List<ArcGISMap> maps = Collections.singletonList(new ArcGISMap(SpatialReferences.getWebMercator()));

    public MobileMapPackage(String path) {
        super(path, true);
    }

    public List<ArcGISMap> getMaps() {
        return getLoadStatus() == LoadStatus.LOADED ? maps : new ArrayList<>();
    }
}
