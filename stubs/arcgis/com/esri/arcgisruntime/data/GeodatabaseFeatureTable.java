// Stand-in for the ArcGIS Runtime SDK class GeodatabaseFeatureTable.
package com.esri.arcgisruntime.data;

public class GeodatabaseFeatureTable extends FeatureTable {

    GeodatabaseFeatureTable(String geodatabasePath, String tableName) {
        super(geodatabasePath, tableName);
    }
}
