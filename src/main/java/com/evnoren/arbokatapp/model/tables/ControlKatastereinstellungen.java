/*
 * Lazily created singleton caching the first row of control_Katastereinstellungen as a
 * column-to-value map, loaded by init from the table's metadata fields. Each getter converts its
 * column through CUtil and falls back to a fixed default when the column is absent, so every
 * default applies before init runs.
 */
package com.evnoren.arbokatapp.model.tables;

import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.LocalDBHandler;
import com.evnoren.arbokatapp.model.Field;
import com.evnoren.arbokatapp.model.Metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ControlKatastereinstellungen {
    private static ControlKatastereinstellungen instance = null;

    private ControlKatastereinstellungen() {
    }

    private Map<String, Object> values = new HashMap<>();

    public static ControlKatastereinstellungen getInstance() {
        if (instance == null) {
            instance = new ControlKatastereinstellungen();
        }

        return instance;
    }

    public void init() {
        ArrayList<Field> fields = Metadata.getInstance().getTable("control_Katastereinstellungen").getFields();
        this.values = LocalDBHandler.getInstance().queryFirstRow("control_Katastereinstellungen", fields);
    }

    /**
     * Defaults to 1 when the column is missing.
     */
    public int getnKontrolle_Typ() {
        if (this.values.containsKey("Kontrolle_Type")) {
            return CUtil.makeObjectToInt(this.values.get("Kontrolle_Type"));
        }

        return 1;
    }
    /**
     * Returns null when the column is absent.
     */
    public String getGruppentabelle() {
        if (this.values.containsKey("Gruppentabelle")) {
            return CUtil.makeObjectToString(this.values.get("Gruppentabelle"));
        }
        return null;
    }

    /**
     * Only a stored 1 enables the check. A missing column or any other value gives false.
     */
    public boolean checkBaumNr() {
        int value = 0;
        if (this.values.containsKey("Check_Baum_Nr")) {
            value = CUtil.makeObjectToInt(this.values.get("Check_Baum_Nr"));
        }
        return value == 1;
    }

    /**
     * Inverted test: a stored 0 or a missing column gives true, and any other value gives false.
     */
    public boolean showBaumnummer() {
        int value = 0;
        if (this.values.containsKey("Show_Baum_Nr")) {
            value = CUtil.makeObjectToInt(this.values.get("Show_Baum_Nr"));
        }
        return value == 0;
    }

    /**
     * Falls back to "4.0.0" when the row has no DB_Version column.
     */
    public String getDB_Version() {
        if (this.values.containsKey("DB_Version")) {
            return CUtil.makeObjectToString(this.values.get("DB_Version"));
        }

        return "4.0.0";
    }
}
