/*
 * Lazily created singleton that holds per-field settings (alias, required, aktiv, typ, default
 * value), keyed by the name RP.fieldName gives. init loads the map through LocalDBHandler and then
 * derives the list of required fields from it. Until init runs the map is null. getAlias and
 * isRequiredField catch any exception and fall back to RP.defaultName or false, and isEditText
 * treats a null map like a field with no entry.
 */
package com.evnoren.arbokatapp.model.tables;

import android.text.TextUtils;

import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.control.LocalDBHandler;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.model.ControlFeld;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.RequiredField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ControlFelder {
    private Map<String, ControlFeld> controlFeldMap;
    private static ControlFelder controlFelder = null;
    /**
     * Holds only the fields with required == 1 that getRequiredFieldForList knows, in the map's
     * iteration order.
     */
    private List<RequiredField> requiredFields;
    private boolean hasRequiredFields = false;

    private ControlFelder() {
    }

    public static ControlFelder getInstance() {
        if (controlFelder == null) {
            controlFelder = new ControlFelder();
        }

        return controlFelder;
    }

    /**
     * The list and the flag are reset before checkRequiredFields fills them, so a repeated init
     * neither adds duplicate entries nor keeps an earlier flag.
     */
    public void init() {
        this.controlFeldMap = LocalDBHandler.getInstance().queryDataFromControlFelder();
        requiredFields = new ArrayList<>();
        hasRequiredFields = false;
        checkRequiredFields();
    }

    public String getAlias(FieldNames fieldname) {
        try {
            String name = RP.fieldName(fieldname);
            if (this.controlFeldMap.containsKey(name)) {
                return this.controlFeldMap.get(name).getAlias();
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }

        return RP.defaultName(fieldname);
    }

    /**
     * Sets the flag before the null check, so a required field with no list entry still makes
     * hasRequiredFields true while staying out of the list.
     */
    private void checkRequiredFields() {
        RequiredField requiredField;
        for (Map.Entry<String, ControlFeld> entry : this.controlFeldMap.entrySet()) {

            if (entry.getValue().getRequired() == 1) {
                hasRequiredFields = true;
                requiredField = getRequiredFieldForList(entry.getKey());
                if (requiredField == null) {
                    continue;
                }

                requiredFields.add(requiredField);
            }
        }
    }

    public boolean hasRequiredFields() {
        return hasRequiredFields;
    }

    /**
     * Any non-zero value counts here, while checkRequiredFields tests for exactly 1. With required
     * = 2 this returns true, yet the field is not in getRequiredFields and does not set
     * hasRequiredFields.
     */
    public boolean isRequiredField(FieldNames fieldname) {
        try {
            String name = RP.fieldName(fieldname);
            if (this.controlFeldMap.containsKey(name)) {
                return this.controlFeldMap.get(name).getRequired() != 0;
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }

        return false;
    }

    public List<RequiredField> getRequiredFields() {
        return this.requiredFields;
    }

    /**
     * A null fieldname gives null. A field with no entry, or with a null or empty stored text,
     * gives defaultval. Otherwise the stored text is returned as a String, whatever type
     * defaultval has.
     */
    public Object getdefaultValue(FieldNames fieldname, Object defaultval) {

        if (fieldname == null) {
            return null;
        }
        String name = RP.fieldName(fieldname);
        String defaultValueText = null;
        if (this.controlFeldMap.containsKey(name)) {
            defaultValueText = this.controlFeldMap.get(name).getDefaultValue();
        }
        if (TextUtils.isEmpty(defaultValueText)){
            return defaultval;
        }else if (defaultValueText.isEmpty()){
            return null;
        }
        return defaultValueText;
    }

    /**
     * Chooses the two boolean flags per known column name. Names outside the cases get an entry
     * only if they contain Alg0, Bw0 or So0 anywhere, for example "Alg03" gives (false, true) and
     * "Bemerkung" gives null, so that field is skipped.
     */
    private RequiredField getRequiredFieldForList(String fieldname) {
        switch (fieldname) {
            case "Art_deutsch":
            case "Art_botanisch":
            case "Sicherheitserwartung":
            case "Sonstiges":
            case "Bewertung_Gruppe":
            case "Bewertung_Wurzel":
            case "Bewertung_Stamm":
            case "Bewertung_Krone":
            case "Plakette":
            case "Vitalitaet":
            case "Kronenform":
            case "Physiologie":
                return new RequiredField(fieldname, false, true);
            case "Hoehe":
            case "Jahr_Pflanzung":
            case "Kronendurchmesser":
            case "Nummer":
            case "Umfang":
            case "Durchmesser":
                return new RequiredField(fieldname, false, false);
            case "Kontrolle_Bewertung":
                return new RequiredField(fieldname, true, true);
            case "Kontrolle_Kommentar":
                return new RequiredField(fieldname, true, true);
            case "NaechsteKontrolle_Datum":
                return new RequiredField(fieldname, true, true);
            default:
                // Alg, Bw and So fields are selection lists
                if (!fieldname.contains("Alg0") && !fieldname.contains("Bw0") && !fieldname.contains("So0")) {
                    return null;
                }
                return new RequiredField(fieldname, false, true);
        }
    }

    /**
     * A field with no entry counts as active. Otherwise any non-zero aktiv counts as active.
     */
    public boolean isAktiv(FieldNames name) {
        String namestr = RP.fieldName(name);
        return !this.controlFeldMap.containsKey(namestr) || this.controlFeldMap.get(namestr).getAktiv() != 0;
    }

    /**
     * Goes through getInstance, which returns this same singleton once it exists.
     */
    public boolean isAktivAndRequired(FieldNames name) {
        return ControlFelder.getInstance().isAktiv(name) && ControlFelder.getInstance().isRequiredField(name);
    }

    /**
     * True unless the field has an entry whose typ is exactly 1. A missing map or entry also gives
     * true.
     */
    public boolean isEditText(FieldNames name) {
        String namestr = RP.fieldName(name);
        return this.controlFeldMap == null || !this.controlFeldMap.containsKey(namestr) || this.controlFeldMap.get(namestr).getTyp() != 1;
    }

}
