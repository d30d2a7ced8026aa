/*
 * Describes a table by its name and a set of Field objects keyed by field name. The LinkedHashMap
 * keeps insertion order, so getFields and both name-list builders emit fields in the order
 * setField first added them. getFieldnamesBaumAsString builds the same comma-separated list but
 * moves Nummer to sit directly before X.
 */
package com.evnoren.arbokatapp.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Table {

    private final String table_name;

    private final Map<String, Field> fields = new LinkedHashMap<>();

    public Table(final String table_name){
        this.table_name     = table_name;
    }

    /**
     * A field whose name already exists replaces the old entry but keeps that entry's original
     * position.
     */
    public void setField(Field field){
        fields.put(field.getName(), field);
    }

    /**
     * Returns null for a name that is not present.
     */
    public Field getField(String column_name){
        if(fields.containsKey(column_name))
            return fields.get(column_name);
        return null;
    }

    public boolean hasField(String column_name){
        return fields.containsKey(column_name);
    }

    public String getName() {
        return table_name;
    }


    /**
     * Returns a new list on each call, so changes to it do not touch the map.
     */
    public ArrayList<Field> getFields() {
        return new ArrayList<>(fields.values());
    }

    /**
     * Fields A, B, C give "A, B, C"; a table with no fields gives the empty string.
     */
    public String getFieldnamesAsString(){

        final String sep = ", ";
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Field field : fields.values()){
            if (!first)
                result.append(sep);
            result.append(field.getName());
            first = false;
        }

        return result.toString();
    }

    // SPEZIAL: Baum - 'Nummer' wird nicht an seiner Position ausgegeben, sondern unmittelbar vor dem Feld 'X'
    public String getFieldnamesBaumAsString() {
        // Example: fields Nummer, Art, X, Y give "Art, Nummer, X, Y".
        final String sep = ", ";
        StringBuilder result = new StringBuilder();
        boolean first = true;

        // Nummer is looked up before the loop, so X can emit it even if X was added before Nummer.
        // Nummer must therefore exist whenever X does.
        Field nummer_field = fields.get("Nummer");
        for (Field field : fields.values()){
            switch (field.getName()){
                // Nummer is skipped at its own position and written only next to X.
                case "Nummer":
                    nummer_field = field;
                    break;
                case "X":
                    if (!first)
                        result.append(sep);
                    result.append(nummer_field.getName());
                    result.append(sep);
                    result.append(field.getName());
                    first = false;
                    break;
                default:
                    if (!first)
                        result.append(sep);
                    result.append(field.getName());
                    first = false;
            }
        }

        return result.toString();
    }
}
