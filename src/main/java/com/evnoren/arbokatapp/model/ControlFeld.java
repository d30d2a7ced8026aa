/*
 * Immutable description of one configurable field, covering its database field name, alias,
 * default value and width. It also holds three int codes: required, aktiv and type. Everything is
 * set once in the constructor.
 */
package com.evnoren.arbokatapp.model;

public class ControlFeld {
    private final String dbFeldname;
    private final String alias;
    /**
     * required and aktiv are stored as ints, not booleans, so callers compare numbers to decide
     * whether a field is mandatory or active.
     */
    private final int required;
    private final String defaultValue;
    private final int aktiv;
    private final int typ;
    private final int fieldWidth;

    public ControlFeld(String dbFeldname, String alias, int required, String defaultValue, int aktiv, int typ, int fieldWidth) {
        this.dbFeldname = dbFeldname;
        this.alias = alias;
        this.required = required;
        this.defaultValue = defaultValue;
        this.aktiv = aktiv;
        this.typ = typ;
        this.fieldWidth = fieldWidth;
    }

    public String getAlias() {
        return alias;
    }

    public int getRequired() {
        return required;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public int getAktiv() {
        return aktiv;
    }

    public int getTyp() {
        return typ;
    }
}
