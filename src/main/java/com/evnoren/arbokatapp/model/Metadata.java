/*
 * Keeps one shared, name-indexed map of Table objects filled with their fields. init must run
 * before getTable can return anything.
 */
package com.evnoren.arbokatapp.model;

import com.evnoren.arbokatapp.control.LocalDBHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Metadata {
    // Singleton
    private static Metadata instance;
    private Map<String, Table> db_tables;

    private Metadata() {
        this.db_tables = new HashMap<>();
    }

    /**
     * The synchronized accessor means concurrent first calls still create only one instance.
     */
    public static synchronized Metadata getInstance() {
        if (instance == null) {
            instance = new Metadata();
        }
        return instance;
    }

    public void init(List<Table> listTables) {
        // Each call replaces the whole map, so tables from an earlier init are dropped rather than
        // merged.
        db_tables = new HashMap<>();
        for (Table t : listTables) {
            List<Field> fields = LocalDBHandler.getInstance().queryTableInfoFromMetadata(t.getName());
            for (Field f : fields) {
                t.setField(f);
            }
            // Tables are keyed by name. If the list holds the same name twice, the later Table
            // wins.
            db_tables.put(t.getName(), t);
        }
    }

    public Table getTable(String name) {
        // Returns null for an unknown name or when init has not run yet.
        if (db_tables.containsKey(name)) {
            return db_tables.get(name);
        }
        return null;
    }
}
