/*
 * Lazily created singleton that maps each field identifier to code-table lookups and fetches
 * selection-list values through LocalDBHandler. init must run first: it fills code_params (one
 * table and column per field) and code_relations (one table and two columns per field), and every
 * getter passes the looked-up entry straight to LocalDBHandler, so an unregistered field passes
 * null. Results are not kept here, so each call issues a new query. init also stores the first
 * bew_kontrolle value for getFirstKVS.
 */
package com.evnoren.arbokatapp.model.tables;

import android.text.TextUtils;

import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.control.LocalDBHandler;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.model.CodeRelation;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.TableParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CodeTables {
    private final Map<FieldNames, TableParams> code_params = new HashMap<>();
    private final Map<FieldNames, CodeRelation> code_relations = new HashMap<>();
    private static CodeTables instance = null;
    /**
     * Stays "" when the bew_kontrolle table returns no rows or init has not run.
     */
    private String firstKVS = "";
    private CodeTables() {
    }

    public static CodeTables getInstance() {
        if (instance == null) {
            instance = new CodeTables();
        }

        return instance;
    }

    /**
     * Only puts entries, so a second call overwrites the same keys rather than adding to them.
     */
    public void init() {

        //Baumarten _ Botanisch
        this.code_params.put(FieldNames.art_b, new TableParams("code_Baumart","Art_botanisch"));
        //Baumarten _ deutsch
        this.code_params.put(FieldNames.art_d, new TableParams("code_Baumart","Art_deutsch"));
        this.code_params.put(FieldNames.vitalitaet, new TableParams("code_Vitalitaet","Bezeichnung"));
        this.code_params.put(FieldNames.k_form, new TableParams("code_Kronenform","Bezeichnung"));
        this.code_params.put(FieldNames.physiologie, new TableParams("code_Physiologie","Bezeichnung"));
        this.code_params.put(FieldNames.sicherheitserwartung, new TableParams("code_Sicherheitserwartung","Bezeichnung"));
        // Reads another column of the same table as physiologie.
        this.code_params.put(FieldNames.kontrollintervall_monate, new TableParams("code_Physiologie","Kontrollintervall"));
        this.code_params.put(FieldNames.bew_kontrolle, new TableParams("code_Bewertung_Verkehr","Bezeichnung"));
        this.code_params.put(FieldNames.manuelle_kontroll_bez, new TableParams("code_ManuelleKontrollbezeichnung","Bezeichnung"));

        this.code_params.put(FieldNames.alg01, new TableParams("code_Alg01","Wert"));
        this.code_params.put(FieldNames.alg02, new TableParams("code_Alg02","Wert"));
        this.code_params.put(FieldNames.alg03, new TableParams("code_Alg03","Wert"));
        this.code_params.put(FieldNames.alg04, new TableParams("code_Alg04","Wert"));
        this.code_params.put(FieldNames.alg05, new TableParams("code_Alg05","Wert"));
        this.code_params.put(FieldNames.alg06, new TableParams("code_Alg06","Wert"));
        this.code_params.put(FieldNames.alg07, new TableParams("code_Alg07","Wert"));
        this.code_params.put(FieldNames.alg08, new TableParams("code_Alg08","Wert"));
        this.code_params.put(FieldNames.alg09, new TableParams("code_Alg09","Wert"));

        this.code_params.put(FieldNames.bw01, new TableParams("code_Bw01","Wert"));
        this.code_params.put(FieldNames.bw02, new TableParams("code_Bw02","Wert"));

        this.code_params.put(FieldNames.so01, new TableParams("code_So01","Wert"));
        this.code_params.put(FieldNames.so02, new TableParams("code_So02","Wert"));
        this.code_params.put(FieldNames.so03, new TableParams("code_So03","Wert"));

        this.code_params.put(FieldNames.massnahme, new TableParams("code_Massnahmen","Bezeichnung"));
        this.code_params.put(FieldNames.massnahme_afh, new TableParams("code_Massnahmen_AFH","Ausfuehrungshinweis"));
        this.code_params.put(FieldNames.dringlichkeit, new TableParams("code_Massnahmen_Dringlichkeit","Bezeichnung"));
        this.code_params.put(FieldNames.firma, new TableParams("code_Massnahmen_Firma","Firma"));
        this.code_params.put(FieldNames.hoehenklasse, new TableParams("code_Massnahmen_Hoehenklasse","Bezeichnung"));

        this.code_params.put(FieldNames.bew_sympt_bez, new TableParams("code_Symptome_Beschreibung","Bezeichnung"));
        // bew_sympt_bez and bew_sympt_beschr read two columns of one table.
        this.code_params.put(FieldNames.bew_sympt_beschr, new TableParams("code_Symptome_Beschreibung","Beschreibung"));
        this.code_params.put(FieldNames.bew_sympt, new TableParams("code_Symptome_Bewertung","Bewertung"));
        this.code_params.put(FieldNames.sympt_wurzel, new TableParams("code_Symptome_Wurzel","Bezeichnung"));
        this.code_params.put(FieldNames.sympt_stamm, new TableParams("code_Symptome_Stamm","Bezeichnung"));
        this.code_params.put(FieldNames.sympt_krone, new TableParams("code_Symptome_Krone","Bezeichnung"));
        this.code_params.put(FieldNames.sympt_gruppe, new TableParams("code_Symptome_Gruppe","Bezeichnung"));

        // The two Baumart relations list the same two columns in opposite order, so getOtherArtOf
        // can look up in either direction.
        this.code_relations.put(FieldNames.art_b, new CodeRelation("code_Baumart","Art_botanisch","Art_deutsch"));
        this.code_relations.put(FieldNames.art_d, new CodeRelation("code_Baumart","Art_deutsch","Art_botanisch"));
        this.code_relations.put(FieldNames.massnahme, new CodeRelation("code_Massnahmen","Kategorie","Bezeichnung"));
        this.code_relations.put(FieldNames.massnahme_afh, new CodeRelation("code_Massnahmen_AFH","Bezeichnung","Ausfuehrungshinweis"));
        this.code_relations.put(FieldNames.bew_sympt_beschr, new CodeRelation("code_Symptome_Beschreibung","Bezeichnung","Beschreibung"));

        // Depends on the row order queryCodes returns, because only index 0 is kept.
        List<String> kontrollen = getAllStringValues(FieldNames.bew_kontrolle);
        if (kontrollen != null && kontrollen.size() > 0) {
            this.firstKVS = kontrollen.get(0);
        }
    }

    /**
     * code_params.get yields null for a field that init did not register.
     */
    private List<String> getCodeTable(FieldNames fieldname) {
        return LocalDBHandler.getInstance().queryCodes(this.code_params.get(fieldname));
    }

    private TreeMap<String, List<String>> getCodeTableRelation(FieldNames fieldname) {
        return LocalDBHandler.getInstance().queryCodes(this.code_relations.get(fieldname));
    }

    public List<String> getAllStringValues(FieldNames fieldname) {
        return  getCodeTable(fieldname);
    }

    /**
     * Copies the list first so the list returned by the query is left unchanged. A blank first
     * entry is added, then every null is dropped, for example [A, null, B] becomes ["", A, B].
     */
    public List<String> getAllStringValuesForAuswahlList(FieldNames fieldname) {
        List<String> values = new ArrayList<>(getCodeTable(fieldname));
        values.add(0, "");
        values.removeAll(Collections.singleton(null));
        return values;
    }

    /**
     * Picks the query by the Gruppentabelle setting. If that text contains the string from
     * RP.fieldName, the query runs with flag true. Otherwise an empty group value falls back to
     * the plain list, and a non-empty one queries with flag false. An empty result from either
     * query falls back to the full code table. Because contains is a substring test, a setting of
     * "Alg01,Alg02" matches the field whose name is "Alg01".
     */
    public List<String> getAllStringValuesForAuswahlListAlg(FieldNames fieldname) {
        List<String> values;
        String gruppentabelle = ControlKatastereinstellungen.getInstance().getGruppentabelle();

        String algByGruppentabelle = CSelectedBaum.getInstance().getAlgByGruppentabelle();
        if (gruppentabelle.contains(RP.fieldName(fieldname))) {
            values = new ArrayList<>(LocalDBHandler.getInstance().queryCodesAlg(this.code_params.get(fieldname), algByGruppentabelle, true));
        } else {
            if (TextUtils.isEmpty(algByGruppentabelle)) {
                return getAllStringValuesForAuswahlList(fieldname);
            }
            values = new ArrayList<>(LocalDBHandler.getInstance().queryCodesAlg(this.code_params.get(fieldname), algByGruppentabelle, false));
        }
        if (values.isEmpty()) {
            values = new ArrayList<>(getCodeTable(fieldname));
        }

        values.add(0, "");
        values.removeAll(Collections.singleton(null));
        return values;
    }

    /**
     * Returns the list stored under parentvalue, or a new empty list when the key is missing. The
     * map copy is shallow, so removing nulls changes the list object the query returned.
     */
    public List<String> getAllStringValuesRelation(FieldNames fieldname, String parentvalue) {
        Map<String, List<String>> code_relations_columns = new TreeMap<>(getCodeTableRelation(fieldname));
        List<String> output = new ArrayList<>();
        if (code_relations_columns.containsKey(parentvalue)) {
            output = code_relations_columns.get(parentvalue);
        }
        output.removeAll(Collections.singleton(null));
        return output;
    }

    /**
     * Returns the first value related to parentvalue, or "" when parentvalue is empty or nothing
     * matches. A null parentvalue throws at isEmpty, and the exception is logged, so the method
     * still returns "".
     */
    public String getOtherArtOf(FieldNames fieldname, String parentvalue) {
        try {
            if (parentvalue.isEmpty()) {
                return "";
            }
            List<String> arten = getAllStringValuesRelation(fieldname, parentvalue);
            if (arten.size() > 0) {
                return arten.get(0);
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }

        return "";
    }

    /**
     * Returns the value init cached, without querying again.
     */
    public String getFirstKVS() {
        return firstKVS;
    }
}
