/*
 * Immutable pair of a field name and an int type code. Metadata.init adds these to each Table.
 */
package com.evnoren.arbokatapp.model;

public class Field {
    private final String name;
    private final int field_type;

    public Field(String name, int field_type) {
        this.name = name;
        this.field_type = field_type;
    }

    public String getName() {
        return name;
    }

    public int getFieldType() {
        return field_type;
    }
}
