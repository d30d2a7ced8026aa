/*
 * Immutable holder of three strings: a code table name, a code column and a value column. They are
 * fixed in the constructor and read back through accessors named after each field.
 */
package com.evnoren.arbokatapp.model;

public class CodeRelation {
    private final String code_table_name;
    private final String code_column;
    private final String value_column;

    public CodeRelation(String code_table_name, String code_column, String value_column) {
        this.code_table_name = code_table_name;
        this.code_column = code_column;
        this.value_column = value_column;
    }

    public String CodeTableName() {
        return code_table_name;
    }

    public String CodeColumn() {
        return code_column;
    }

    public String ValueColumn() {
        return value_column;
    }
}
