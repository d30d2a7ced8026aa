// Stand-in for the ArcGIS Runtime SDK class FeatureTable.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.loadable.Loadable;

public abstract class FeatureTable extends Loadable {

    private final String tableName;

    protected FeatureTable(String source, String tableName) {
        super(source, false);
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
