/*
 * Editable Massnahme record for the entry keyed by guid_baum. It is filled from a database Cursor
 * or an attribute map, copied from another item, or created blank for a new entry. The Cursor and
 * Map constructors read the same keys that getAttributesForGraphic writes, each being RP.string of
 * an R.string id, so an item can go into a graphic's attributes and be rebuilt from them. Most
 * setters raise updatedValue, and isSaveable combines that flag with a non-empty massnahme.
 */
package com.evnoren.arbokatapp.model.item;

import android.database.Cursor;
import android.text.TextUtils;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.model.CurrentUser;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MassnahmenItem {
    /**
     * These defaults apply only where a constructor leaves a field untouched. The blank
     * constructor keeps the empty strings, anzahl -1, and x and y at -1, which hasCoordinates
     * reads as no position.
     */
    private String guid_baum = "";
    private final String aufnahme_bearbeiter;
    private String aufnahme_datum;
    private   String   massnahme = "";
    private String kategorie = "";
    private String dringlichkeit = "";
    private String vs_relevanz = "";
    private int anzahl = -1;
    private String hoehenklasse = "";
    private String markierung = "";
    private String art_b = "";
    private String art_d = "";
    private double x = -1;
    private   double y = -1;
    private String kommentar = "";
    private String firma = "";
    private String qualitaet = "";
    private String execute_datum = "";
    private String execute_status = "";
    /**
     * Raised by most data setters, but never by setKategorie, setX, setY, setAufnahme_datum or the
     * execute setters. No constructor sets it or copies it, so every item starts unsaveable until
     * a tracked setter runs.
     */
    private boolean updatedValue = false;
    /**
     * Stays true for items read from a Cursor or a Map; only the blank constructor turns it off.
     */
    private boolean executeable = true;
    private boolean sameBearbeiter = false;
    private boolean newItem = false;
    private boolean hasKoordinates = false;

    /**
     * Reads the cursor's current row, so the caller must position the cursor before calling.
     * execute_datum and execute_status stay empty and the flags keep their defaults, so the item
     * is executeable, not new and not yet saveable.
     */
    public MassnahmenItem(Cursor cursor){
        this.guid_baum = cursor.getString(cursor.getColumnIndex(RP.string(R.string.guid_baum)));
        this.aufnahme_bearbeiter = cursor.getString(cursor.getColumnIndex(RP.string(R.string.aufnahme_bearbeiter)));
        this.aufnahme_datum = cursor.getString(cursor.getColumnIndex(RP.string(R.string.aufnahme_datum)));
        this.massnahme = cursor.getString(cursor.getColumnIndex(RP.string(R.string.id_massnahme)));
        this.kategorie = cursor.getString(cursor.getColumnIndex(RP.string(R.string.id_kategorie)));
        this.dringlichkeit = cursor.getString(cursor.getColumnIndex(RP.string(R.string.id_dringlichkeit)));
        this.vs_relevanz = cursor.getString(cursor.getColumnIndex(RP.string(R.string.vs_relevanz)));
        this.anzahl = cursor.getInt(cursor.getColumnIndex(RP.string(R.string.anzahl_massnahme)));
        this.hoehenklasse = cursor.getString(cursor.getColumnIndex(RP.string(R.string.hoehenklasse)));
        this.markierung = cursor.getString(cursor.getColumnIndex(RP.string(R.string.id_markierung)));
        this.art_b = cursor.getString(cursor.getColumnIndex(RP.string(R.string.art_botanisch_massnahme)));
        this.art_d = cursor.getString(cursor.getColumnIndex(RP.string(R.string.art_deutsch_massnahme)));
        this.x = cursor.getDouble(cursor.getColumnIndex(RP.string(R.string.x)));
        this.y = cursor.getDouble(cursor.getColumnIndex(RP.string(R.string.y)));
        this.kommentar = cursor.getString(cursor.getColumnIndex(RP.string(R.string.id_kommentar)));
        this.firma = cursor.getString(cursor.getColumnIndex(RP.string(R.string.id_firma)));
        this.qualitaet = cursor.getString(cursor.getColumnIndex(RP.string(R.string.qualitaet)));
    }

    /**
     * Copies the data fields and the four flags executeable, newItem, sameBearbeiter and
     * hasKoordinates. updatedValue, execute_datum and execute_status are not taken over and fall
     * back to false and empty strings.
     */
    public MassnahmenItem(MassnahmenItem massnahmenItem){
        this.guid_baum = massnahmenItem.guid_baum;
        this.aufnahme_bearbeiter = massnahmenItem.aufnahme_bearbeiter;
        this.aufnahme_datum = massnahmenItem.aufnahme_datum;
        this.massnahme = massnahmenItem.massnahme;
        this.kategorie = massnahmenItem.kategorie;
        this.dringlichkeit = massnahmenItem.dringlichkeit;
        this.vs_relevanz = massnahmenItem.vs_relevanz;
        this.anzahl = massnahmenItem.anzahl;
        this.hoehenklasse = massnahmenItem.hoehenklasse;
        this.markierung = massnahmenItem.markierung;
        this.art_b= massnahmenItem.art_b;
        this.art_d = massnahmenItem.art_d;
        this.x = massnahmenItem.x;
        this.y = massnahmenItem.y;
        this.kommentar = massnahmenItem.kommentar;
        this.firma = massnahmenItem.firma;
        this.qualitaet = massnahmenItem.qualitaet;
        this.executeable = massnahmenItem.executeable;
        this.newItem = massnahmenItem.newItem;
        this.sameBearbeiter = massnahmenItem.sameBearbeiter;
        this.hasKoordinates = massnahmenItem.hasKoordinates;
    }

    /**
     * Sets only guid_baum, today's date via CUtil.getDateString and the bearbeiter of the
     * CurrentUser instance, leaving massnahme empty. isSaveable therefore stays false until
     * setMassnahme receives a non-empty value. hasKoordinates lets hasCoordinates report a
     * position even while x and y are still -1.
     */
    public MassnahmenItem(String guid_baum, boolean hasKoordinates){
        this.guid_baum = guid_baum;
        this.aufnahme_datum = CUtil.getDateString(Calendar.getInstance().getTime());
        aufnahme_bearbeiter = CurrentUser.getInstance().getBearbeiter();
        this.executeable = false;
        this.newItem = true;
        this.sameBearbeiter = true;
        this.hasKoordinates = hasKoordinates;
    }

    public MassnahmenItem(Map<String, Object> massnahmeAttributes) {
        // guid_baum is overwritten only when its key is present, so a map without it keeps the
        // empty-string default. Every other field is assigned through the CUtil converters whether
        // or not its key exists.
        if(massnahmeAttributes.containsKey(RP.string(R.string.guid_baum))){
            this.guid_baum = CUtil.makeObjectToString(massnahmeAttributes.get(RP.string(R.string.guid_baum)));
        }
        this.aufnahme_bearbeiter = CUtil.makeObjectToString(massnahmeAttributes.get(RP.string(R.string.aufnahme_bearbeiter)));
        this.aufnahme_datum = CUtil.makeObjectToString(massnahmeAttributes.get(RP.string(R.string.aufnahme_datum)));
        this.massnahme = CUtil.makeObjectToString(massnahmeAttributes.get(RP.string(R.string.id_massnahme)));
        this.kategorie = CUtil.makeObjectToString(massnahmeAttributes.get(RP.string(R.string.id_kategorie)));
        this.dringlichkeit = CUtil.makeObjectToString(massnahmeAttributes.get(RP.string(R.string.id_dringlichkeit)));
        this.vs_relevanz = CUtil.makeObjectToString(massnahmeAttributes.get(RP.string(R.string.vs_relevanz)));
        this.anzahl = CUtil.makeObjectToInt(massnahmeAttributes.get(RP.string(R.string.anzahl_massnahme)));
        this.hoehenklasse = CUtil.makeObjectToString(massnahmeAttributes.get(RP.string(R.string.hoehenklasse)));
        this.markierung = CUtil.makeObjectToString(massnahmeAttributes.get(RP.string(R.string.id_markierung)));
        this.art_b = CUtil.makeObjectToString(massnahmeAttributes.get(RP.string(R.string.art_botanisch_massnahme)));
        this.art_d = CUtil.makeObjectToString(massnahmeAttributes.get(RP.string(R.string.art_deutsch_massnahme)));
        this.x = CUtil.makeObjectToDouble(massnahmeAttributes.get(RP.string(R.string.x)));
        this.y = CUtil.makeObjectToDouble(massnahmeAttributes.get(RP.string(R.string.y)));
        this.kommentar = CUtil.makeObjectToString(massnahmeAttributes.get(RP.string(R.string.id_kommentar)));
        this.firma = CUtil.makeObjectToString(massnahmeAttributes.get(RP.string(R.string.id_firma)));
        this.qualitaet = CUtil.makeObjectToString(massnahmeAttributes.get(RP.string(R.string.qualitaet)));
    }

    public String getGuid_baum() {
        return guid_baum;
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

    public String getVs_relevanz() {
        return vs_relevanz;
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

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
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

    public String getExecute_datum() {
        return execute_datum;
    }

    public String getExecute_status() {
        return execute_status;
    }

    /**
     * Builds the point from the stored x and y in Web Mercator. For an item without coordinates
     * that is (-1, -1), so check hasCoordinates first.
     */
    public Point getGeometry(){
        return new Point(x,y, SpatialReferences.getWebMercator());
    }

    /**
     * A non-negative x or a non-negative y is enough. Example: the defaults x = -1, y = -1 with
     * hasKoordinates false give false, while after setX(0) the result is true even though y is
     * still -1.
     */
    public boolean hasCoordinates(){
        return this.hasKoordinates || (this.x >= 0 || this.y >= 0);
    }

    /**
     * Writes the 17 data fields under the same keys the Map constructor reads, with anzahl, x and
     * y boxed as Integer and Double. The execute fields and all flags are left out, so an item
     * rebuilt from this map has default flags and empty execute fields.
     */
    public Map<String, Object> getAttributesForGraphic(){
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(RP.string(R.string.guid_baum), guid_baum);
        attributes.put(RP.string(R.string.aufnahme_bearbeiter), aufnahme_bearbeiter);
        attributes.put(RP.string(R.string.aufnahme_datum), aufnahme_datum);
        attributes.put(RP.string(R.string.id_massnahme), massnahme);
        attributes.put(RP.string(R.string.id_kategorie), kategorie);
        attributes.put(RP.string(R.string.id_dringlichkeit), dringlichkeit);
        attributes.put(RP.string(R.string.vs_relevanz), vs_relevanz);
        attributes.put(RP.string(R.string.anzahl_massnahme), anzahl);
        attributes.put(RP.string(R.string.hoehenklasse), hoehenklasse);
        attributes.put(RP.string(R.string.id_markierung), markierung);
        attributes.put(RP.string(R.string.art_botanisch_massnahme), art_b);
        attributes.put(RP.string(R.string.art_deutsch_massnahme), art_d);
        attributes.put(RP.string(R.string.x), x);
        attributes.put(RP.string(R.string.y), y);
        attributes.put(RP.string(R.string.id_kommentar), kommentar);
        attributes.put(RP.string(R.string.id_firma), firma);
        attributes.put(RP.string(R.string.qualitaet), qualitaet);
        return attributes;
    }

    /**
     * Leaves updatedValue untouched, as do setKategorie, setX and setY, so changing only these
     * values never makes the item saveable.
     */
    public void setAufnahme_datum(String aufnahme_datum) {
        this.aufnahme_datum = aufnahme_datum;
    }

    /**
     * Besides storing the value, marks the item as edited; isSaveable still needs this value to be
     * non-empty.
     */
    public void setMassnahme(String massnahme) {
        this.massnahme = massnahme;
        updatedValue = true;
    }

    public void setKategorie(String kategorie) {
        this.kategorie = kategorie;
    }

    public void setDringlichkeit(String dringlichkeit) {
        this.dringlichkeit = dringlichkeit;
        updatedValue = true;
    }

    public void setAnzahl(int anzahl) {
        this.anzahl = anzahl;
        updatedValue = true;
    }

    public void setHoehenklasse(String hoehenklasse) {
        this.hoehenklasse = hoehenklasse;
        updatedValue = true;
    }

    public void setMarkierung(String markierung) {
        this.markierung = markierung;
        updatedValue = true;
    }

    public void setArt_b(String art_b) {
        this.art_b = art_b;
        updatedValue = true;
    }

    public void setArt_d(String art_d) {
        this.art_d = art_d;
        updatedValue = true;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setKommentar(String kommentar) {
        this.kommentar = kommentar;
        updatedValue = true;
    }

    public void setFirma(String firma) {
        this.firma = firma;
        updatedValue = true;
    }

    public void setQualitaet(String qualitaet) {
        this.qualitaet = qualitaet;
        updatedValue = true;
    }

    /**
     * Neither execute setter affects updatedValue or executeable.
     */
    public void setExecute_datum(String execute_datum) {
        this.execute_datum = execute_datum;
    }

    public void setExecute_status(String execute_status) {
        this.execute_status = execute_status;
    }

    public boolean isExecuteable(){
        return executeable;
    }

    public boolean isNewItem() {
        return newItem;
    }

    public void setExecuteable(boolean executeable) {
        this.executeable = executeable;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty. Example: a new item after
     * setKommentar("x") is not saveable because massnahme is still "", but after setMassnahme("m")
     * it is.
     */
    public boolean isSaveable(){
        return !TextUtils.isEmpty(massnahme) && updatedValue;
    }

    public void setNewItem(boolean newItem) {
        this.newItem = newItem;
    }

    public void setSameBearbeiter(boolean sameBearbeiter) {
        this.sameBearbeiter = sameBearbeiter;
    }

    public void setHasKoordinates(boolean hasKoordinates) {
        this.hasKoordinates = hasKoordinates;
    }
}
