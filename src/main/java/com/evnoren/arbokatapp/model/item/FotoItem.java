/*
 * Photo record whose file name, timestamp and fromMobile flag are fixed at construction; only the
 * comment can change later, through setKommentar.
 */
package com.evnoren.arbokatapp.model.item;

public class FotoItem {

    private final String datei;
    private String kommentar;
    private final String zeitstempel;
    private final boolean fromMobile;

    public FotoItem(final String datei, final String kommentar, final String zeitstempel, final boolean fromMobile){
        this.datei = datei;
        this.kommentar = kommentar;
        this.zeitstempel = zeitstempel;
        this.fromMobile = fromMobile;
    }

    public String getDatei() {
        return datei;
    }

    public String getKommentar() {
        return kommentar;
    }

    public String getZeitstempel() {
        return zeitstempel;
    }

    public boolean isFromMobile() {
        return fromMobile;
    }

    public void setKommentar(String kommentar) {
        this.kommentar = kommentar;
    }
}
