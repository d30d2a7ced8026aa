/*
 * Enumerates field and key identifiers in labelled blocks for tree properties, groups, symptoms,
 * measures, control settings and UI actions. name() returns each spelling as written. Reordering
 * constants changes their ordinal() values.
 */
package com.evnoren.arbokatapp.model;

public enum FieldNames {
    // BAUM-EIGENSCHAFTEN
    baum_kategorie,
    plakette,
    nummer,
    kontrolldatum,
    sonstiges,
    /**
     * CProperties.SELECTED_ART starts with this constant as its default.
     */
    art_b,
    art_d,
    art_b_gr,
    art_d_gr,
    art_b_m,
    art_d_m,
    arten, // Array
    arten_gr, // Array
    arten_massnahme, // Array
    vitalitaet,
    durchmesser,
    hoehe,
    kronen_dm,
    k_form,
    jahr_pflanzung,
    sicherheitserwartung,
    umfang,
    physiologie,
    kontrollintervall_monate,
    alg01,
    alg02,
    alg03,
    alg04,
    alg05,
    alg06,
    alg07,
    alg08,
    alg09,
    bw01,
    bw02,
    so01,
    so02,
    so03,

    // GRUPPE-EIGENSCHAFTEN
    area_gis,
    area,
    baum_anzahl,
    nKD,
    nKT,

    // SYMPTOME
    bew_wurzel,
    bew_stamm,
    bew_krone,
    bew_gruppe,
    bew_sympt,
    bew_sympt_beschr,
    bew_sympt_bez,
    bewertung,
    sympt_krone,
    sympt_stamm,
    sympt_wurzel,
    sympt_gruppe,

    // MASSNAHMEN
    massnahme,
    massnahme_afh,
    massnahme_kommentar,
    dringlichkeit,
    arten_m,
    hoehenklasse,
    firma,

    // ALLGEMEIN
    qualitaet,
    markierung,
    kommentar,
    kommentar_vs,
    vs_bearbeiter,

    // KONTROLLE
    bew_kontrolle,
    manuelle_kontroll_bez,

    // SHARED PREFERENCES
    password,
    berechtigung,
    userid,
    katastername,

    // CONTROLLE
    n_kontrolle_type,
    check_baum_nr,

    // control_Felder
            db_feld_name,
    alias,
    feld_position,
    required,
    default_value,
    aktiv,
    type,

    // control_User
            name,

    // control_Abfrage
            thema,
    bearbeiter_abfrage,
    type_abfrage,
    pro_baum,
    freigabe,
    statement,

    /**
     * The last six constants sit outside every labelled group, after the control_Abfrage entries.
     */
    speichern,
    okay,
    delete,
    take_picture,
    show_picture,
    message
}
