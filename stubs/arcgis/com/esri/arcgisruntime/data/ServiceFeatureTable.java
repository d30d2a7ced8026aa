// Stand-in for the ArcGIS Runtime SDK class ServiceFeatureTable.
package com.esri.arcgisruntime.data;

public class ServiceFeatureTable extends FeatureTable {

    public ServiceFeatureTable(String url) {
        super(url, url);
    }
}
