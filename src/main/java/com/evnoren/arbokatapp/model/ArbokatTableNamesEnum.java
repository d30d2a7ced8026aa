/*
 * Lists database table names as enum constants whose name() returns exactly the spelling written
 * here, with mixed case and underscores. They are grouped by prefix: code_ lookup tables, control_
 * tables, tbl_ data tables, hist_ tables, and the execute_ and cut_ tables.
 */
package com.evnoren.arbokatapp.model;

public enum ArbokatTableNamesEnum {
    /**
     * _METADATA is first and outside every prefixed group, so its ordinal is 0. Inserting or
     * reordering constants shifts ordinal() for every constant after the change.
     */
    _METADATA,

    // code_Tabellen:
    code_Baumart,
    code_Vitalitaet,
    code_Physiologie,
    code_Sicherheitserwartung,
    code_Kronenform,
    code_Bewertung_Verkehr,
    code_Alg01,
    code_Alg02,
    code_Alg03,
    code_Alg04,
    code_Alg05,
    code_Alg06,
    code_Alg07,
    code_Alg08,
    code_Alg09,
    code_So01,
    code_So02,
    code_So03,
    code_Bw01,
    code_Bw02,
    code_Massnahmen,
    code_Massnahmen_AFH,
    code_Massnahmen_Dringlichkeit,
    code_Massnahmen_Firma,
    code_Symptome_Beschreibung,
    code_Symptome_Bewertung,
    code_Symptome_Wurzel,
    code_Symptome_Krone,
    code_Symptome_Stamm,
    code_Symptome_Gruppe,

    // Control-Tabellen
    control_User,
    control_User_Filter,
    control_Katastereinstellungen,
    control_Kontrollintervall,
    control_Abfrage,
    control_Abfrage_Value,
    control_Felder,
    control_MobileOutput,
    control_MobileOutputControl,

    // Daten-Tabellen
    tbl_Baum,
    tbl_Symptome_Stamm,
    tbl_Symptome_Wurzel,
    tbl_Symptome_Krone,
    tbl_Symptome_Gruppe,
    tbl_Arten,
    tbl_Geometrien,
    tbl_Dokumente,
    tbl_Massnahmen,
    tbl_Kontrollen,
    tbl_Baum_Properties,

    // hist-Tabellen:
    hist_Baum,
    /**
     * Together with hist_Baum, this group repeats only the first seven tbl_ names, ending at
     * Geometrien.
     */
    hist_Symptome_Stamm,
    hist_Symptome_Wurzel,
    hist_Symptome_Krone,
    hist_Symptome_Gruppe,
    hist_Arten,
    hist_Geometrien,

    // execute-Tabellen:
    execute_Massnahmen,
    execute_Kontrollen,
    /**
     * The cut_ constants repeat all eleven tbl_ names in the same order, one for one.
     */
    cut_Baum,
    cut_Symptome_Stamm,
    cut_Symptome_Wurzel,
    cut_Symptome_Krone,
    cut_Symptome_Gruppe,
    cut_Arten,
    cut_Geometrien,
    cut_Dokumente,
    cut_Massnahmen,
    cut_Kontrollen,
    cut_Baum_Properties,
}
