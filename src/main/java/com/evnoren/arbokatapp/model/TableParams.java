/*
 * Immutable pair naming a code table and the column in it that holds the value, read back through
 * CodeTableName and ValueColumn.
 */
package com.evnoren.arbokatapp.model;

public class TableParams {

    private final String code_table_name;
    private final String value_column;

    public TableParams(String code_table_name, String value_column){
        this.code_table_name = code_table_name;
        this.value_column = value_column;
    }

    public String CodeTableName() {
        return code_table_name;
    }

    public String ValueColumn() {
        return value_column;
    }
}
