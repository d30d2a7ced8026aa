/*
 * Holds one Massnahme record together with its execution data, with the constructor setting every
 * field exactly once. The class offers only getters, so nothing changes after construction. It
 * carries the same data fields as MassnahmenItem plus execute_bearbeiter, but none of that class's
 * edit-tracking flags such as updatedValue or newItem.
 */
package com.evnoren.arbokatapp.model.item;

public class MassnahmeExecuteItem {
    private final String guid_baum;
    private final String aufnahme_bearbeiter;
    private final String aufnahme_datum;
    private final String massnahme;
    private final String kategorie;
    private final String dringlichkeit;
    private final String vs_relevanz;
    private final int anzahl;
    private final String hoehenklasse;
    private final String markierung;
    private final String art_b;
    private final String art_d;
    private final double x;
    private final double y;
    private final String kommentar;
    private final String firma;
    private final String qualitaet;
    /**
     * execute_datum and execute_status also exist in MassnahmenItem, where they are mutable;
     * execute_bearbeiter exists only here.
     */
    private final String execute_bearbeiter;
    private final String execute_datum;
    private final String execute_status;

    /**
     * Arguments are positional and follow the field declaration order exactly. Most are adjacent
     * Strings, so swapping two of them still compiles and silently stores values in the wrong
     * fields; callers must keep this order. x and y are stored as given, and anzahl is a plain int
     * with no range check.
     */
    public MassnahmeExecuteItem(String guid_baum, String aufnahme_bearbeiter, String aufnahme_datum, String massnahme, String kategorie, String  dringlichkeit, String vs_relevanz, int anzahl, String hoehenklasse, String markierung, String art_b, String art_d, double x, double y, String kommentar, String firma, String qualitaet, String execute_bearbeiter, String execute_datum, String execute_status) {
        this.guid_baum = guid_baum;
        this.aufnahme_bearbeiter = aufnahme_bearbeiter;
        this.aufnahme_datum = aufnahme_datum;
        this.massnahme = massnahme;
        this.kategorie = kategorie;
        this.dringlichkeit = dringlichkeit;
        this.vs_relevanz = vs_relevanz;
        this.anzahl = anzahl;
        this.hoehenklasse = hoehenklasse;
        this.markierung = markierung;
        this.art_b = art_b;
        this.art_d = art_d;
        this.x = x;
        this.y = y;
        this.kommentar = kommentar;
        this.firma = firma;
        this.qualitaet = qualitaet;
        this.execute_bearbeiter = execute_bearbeiter;
        this.execute_datum = execute_datum;
        this.execute_status = execute_status;
    }

    public String getAufnahme_bearbeiter() {
        return aufnahme_bearbeiter;
    }

    public String getAufnahme_datum() {
        return aufnahme_datum;
    }

    public String getMassnahme() {
        return massnahme;
    }

    public String getKategorie() {
        return kategorie;
    }

    public String getDringlichkeit() {
        return dringlichkeit;
    }

    public int getAnzahl() {
        return anzahl;
    }

    public String getHoehenklasse() {
        return hoehenklasse;
    }

    public String getMarkierung() {
        return markierung;
    }

    public String getArt_b() {
        return art_b;
    }

    public String getArt_d() {
        return art_d;
    }

    public String getKommentar() {
        return kommentar;
    }

    public String getFirma() {
        return firma;
    }

    public String getQualitaet() {
        return qualitaet;
    }

    public String getExecute_bearbeiter() {
        return execute_bearbeiter;
    }

    public String getExecute_datum() {
        return execute_datum;
    }

    public String getExecute_status() {
        return execute_status;
    }
}
