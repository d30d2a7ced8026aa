// Stand-in for the ArcGIS Runtime SDK class Geodatabase.
package com.esri.arcgisruntime.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.loadable.LoadStatus;

import java.util.ArrayList;
import java.util.List;

public class Geodatabase extends Loadable {

    public Geodatabase(String path) {
        super(path, true);
    }

    // A geodatabase is an SQLite file: once loaded, each of its own tables (not SQLite's or Android's bookkeeping) is a feature table.
    public List<GeodatabaseFeatureTable> getGeodatabaseFeatureTables() {
        List<GeodatabaseFeatureTable> tables = new ArrayList<>();
        if (getLoadStatus() != LoadStatus.LOADED)
            return tables;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(getSource(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite!_%' ESCAPE '!' AND name != 'android_metadata'", null)) {
            while (c.moveToNext())
                tables.add(new GeodatabaseFeatureTable(getSource(), c.getString(0)));
        }
        return tables;
    }
}
