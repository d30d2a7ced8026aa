/*
 * Holds string fields keyed by guid_baum: the Bearbeiter, Datum, Bewertung and Kommentar of a
 * Kontrolle, plus the Datum and Text of the nKontrolle. Each of the three constructors fills the
 * fields it is not given with empty strings, so a field is null only if null is passed in or set.
 * guid_baum has no setter and stays fixed after construction.
 */
package com.evnoren.arbokatapp.model.item;

public class KVSItem{

    private String guid_baum;
    private String kontrolle_Bearbeiter;
    private String kontrolle_Datum;
    private String kontrolle_Bewertung;
    private String kontrolle_Kommentar;
    private String nKontrolle_Datum;
    private String nKontrolle_Text;

    /**
     * Every field starts as an empty string, ready to be filled through the setters.
     */
    public KVSItem(){
        this.guid_baum = "";
        this.kontrolle_Bearbeiter = "";
        this.kontrolle_Datum = "";
        this.kontrolle_Bewertung = "";
        this.kontrolle_Kommentar = "";
        this.nKontrolle_Datum = "";
        this.nKontrolle_Text = "";
    }

    /**
     * Kommentar and both nKontrolle fields start empty; the other four take the arguments as
     * given, null included.
     */
    public KVSItem(final String guid_baum,
                   final String bearbeiter,
                   final String kontrolle_datum,
                   final String bewertung){
        this.guid_baum = guid_baum;
        this.kontrolle_Bearbeiter = bearbeiter;
        this.kontrolle_Datum = kontrolle_datum;
        this.kontrolle_Bewertung = bewertung;
        this.kontrolle_Kommentar = "";
        this.nKontrolle_Datum = "";
        this.nKontrolle_Text = "";
    }

    /**
     * Sets every field straight from the arguments, with no null checks.
     */
    public KVSItem(final String guid_baum,
                   final String bearbeiter,
                   final String kontrolle_datum,
                   final String kontrolle_bewertung,
                   final String kontrolle_kommentar,
                   final String nKontrolle_datum,
                   final String nKontrolle_text){

        this.guid_baum = guid_baum;
        this.kontrolle_Bearbeiter = bearbeiter;
        this.kontrolle_Datum = kontrolle_datum;
        this.kontrolle_Bewertung = kontrolle_bewertung;
        this.kontrolle_Kommentar = kontrolle_kommentar;
        this.nKontrolle_Datum = nKontrolle_datum;
        this.nKontrolle_Text = nKontrolle_text;
    }


    public String getGuid_baum() {
        return guid_baum;
    }
    public String getKontrolle_Bewertung() {
        return kontrolle_Bewertung;
    }
    /**
     * Dates are returned as the stored raw strings; no format is checked.
     */
    public String getKontrolle_Datum() {
        return kontrolle_Datum;
    }
    public String getKontrolle_Bearbeiter() {
        return kontrolle_Bearbeiter;
    }
    public String getKontrolle_Kommentar() {
        return kontrolle_Kommentar;
    }
    public String getnKontrolle_Datum() {
        return nKontrolle_Datum;
    }
    public String getnKontrolle_Text() {
        return nKontrolle_Text;
    }

    /**
     * Setters store any value as given, including null, which replaces the empty-string default.
     */
    public void setKontrolle_Bearbeiter(String kontrolle_Bearbeiter) {
        this.kontrolle_Bearbeiter = kontrolle_Bearbeiter;
    }
    public void setKontrolle_Bewertung(String kontrolle_Bewertung) {
        this.kontrolle_Bewertung = kontrolle_Bewertung;
    }
    public void setKontrolle_Kommentar(String kontrolle_Kommentar) {
        this.kontrolle_Kommentar = kontrolle_Kommentar;
    }
    public void setKontrolle_Datum(String kontrolle_Datum) {
        this.kontrolle_Datum = kontrolle_Datum;
    }

    public void setnKontrolle_Datum(String nKontrolle_Datum) {
        this.nKontrolle_Datum = nKontrolle_Datum;
    }
    public void setnKontrolle_Text(String nKontrolle_Text) {
        this.nKontrolle_Text = nKontrolle_Text;
    }
}
