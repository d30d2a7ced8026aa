/*
 * Holds the single tree or tree-area feature the user is working on, as one shared instance.
 * setGraphic stores the map Graphic and reloads its related records from LocalDBHandler: photos,
 * measures, control item, symptom lists and species. The getters then read attribute values
 * straight from the Graphic's attribute map on every call. Each setter writes into that map or the
 * in-memory lists and at once sends the whole feature back through the MainActivity callback,
 * which takes single trees and areas by different update calls. init must run before any setter so
 * the callback is present, and setGraphic must run before any getter; the check methods each
 * validate one form tab against the field settings in ControlFelder.
 */
package com.evnoren.arbokatapp.control;

import android.text.TextUtils;
import android.util.Log;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.CProperties;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.item.Art;
import com.evnoren.arbokatapp.model.item.FotoItem;
import com.evnoren.arbokatapp.model.item.KVSItem;
import com.evnoren.arbokatapp.model.item.MassnahmeExecuteItem;
import com.evnoren.arbokatapp.model.item.MassnahmenItem;
import com.evnoren.arbokatapp.model.tables.CodeTables;
import com.evnoren.arbokatapp.model.tables.ControlFelder;
import com.evnoren.arbokatapp.model.tables.ControlKatastereinstellungen;
import com.evnoren.arbokatapp.model.tables.ControlKontrollintervall;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Singleton verwaltet Attribute ausgewählter bzw. erstellter Baum ( auch für Arbeitsbereich )
 */
public class CSelectedBaum {
    /**
     * Created lazily by getInstance; every caller shares this one object and the selection it
     * holds.
     */
    private static CSelectedBaum instance = null;
    /**
     * Set by init from the current context. Every save and every control insert goes through it,
     * so it must be assigned before any setter runs.
     */
    private FragmentListenersMA mCallback;
    private String guid_baum;
    /**
     * -1 means no index is set. setAttributes puts it back to -1 whenever a new Graphic is
     * selected, so a caller must set it again after setGraphic.
     */
    private int currentIndex = -1;
    private Graphic graphic = null;
    /**
     * Decides which symptom lists are loaded and which update call saveGraphic uses. It comes from
     * the "Baum_Kategorie" attribute in setAttributes and from setKategorie.
     */
    private Category category = Category.Einzelbaum;
    private List<FotoItem> fotos = new ArrayList<>();
    private KVSItem kvsItem;
    private List<MassnahmenItem> liste_Massnahmen = new ArrayList<>();
    private List<String> liste_Symptome_Wurzel = new ArrayList<>();
    private List<String> liste_Symptome_Stamm = new ArrayList<>();
    private List<String> liste_Symptome_Krone = new ArrayList<>();
    private List<String> liste_Symptome_Gruppe = new ArrayList<>();
    private List<Art> liste_Arten = new ArrayList<>();
    /**
     * Filled from LocalDBHandler.isNewBaum; canDeleteTree allows deletion only while this is
     * non-null.
     */
    private String dateWhenBaumWasAdded;

    public enum Category {
        Einzelbaum, Baumgruppe, Baumbestand, Baumreihe, Quad, none
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private CSelectedBaum() {}

    /**
     * Compares the text exactly against the enum constant names, case included. "Baumgruppe" gives
     * Baumgruppe, while "baumgruppe", an unknown name or null all give none instead of an
     * exception from valueOf.
     */
    public Category getCategory(String value) {
        for (Category c : Category.values()) {
            if(c.toString().equals(value)) {
                return Category.valueOf(value);
            }
        }
        return Category.none;
    }

    /**
     * Creates the instance on the first call; later calls return the same object, so the previous
     * selection stays until setGraphic replaces it.
     */
    public static CSelectedBaum getInstance() {
        if (instance == null) {
            instance = new CSelectedBaum();
        }
        return instance;
    }

    /**
     * lese immer aktuelle Activity
     */
    public void init() {
        try {
            // Read again on each call because the current context can change. The cast fails when
            // the context is not a MainActivity, and that failure is rethrown with the context's
            // description in the message.
            mCallback = (MainActivity) CContext.getContext();
        } catch (ClassCastException ex) {
            throw new ClassCastException(CContext.getContext().toString() + " must implement FragmentListenersMA");
        }
    }


    // **********************************************************************

    public Graphic getGraphic() {
        return graphic;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public Geometry getGeometry() {
        // graphic stays null until setGraphic is called, so this method and all attribute getters
        // need a selection first.
        return graphic.getGeometry();
    }

    public String getGuid_Baum() {
        return guid_baum;
    }

    public Category getCategory() { return category; }

    public boolean isEinzelbaum() { return category == Category.Einzelbaum; }

    public int getNummer() {
        // Like the getters below, this reads the attribute afresh from the Graphic on every call,
        // using the resource-string key, and converts it with CUtil. Values written by the setters
        // are therefore visible at once.
        return CUtil.makeObjectToInt(graphic.getAttributes().get(RP.string(R.string.id_nummer)));
    }

    public String getPlakette() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.id_plakette)));
    }

    public String getpArt_botanisch() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.art_botanisch)));
    }

    public String getpArt_deutsch() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.art_deutsch)));
    }

    public int getDurchmesser() {
        return CUtil.makeObjectToInt(graphic.getAttributes().get(RP.string(R.string.id_durchmesser)));
    }

    public String getSonstiges() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.id_sonstiges)));
    }

    public String getVitalitaet() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.id_vitalitaet)));
    }

    public int getHoehe() {
        return CUtil.makeObjectToInt(graphic.getAttributes().get(RP.string(R.string.id_hoehe)));
    }

    public int getKronendurchmesser() {
        return CUtil.makeObjectToInt(graphic.getAttributes().get(RP.string(R.string.id_kronendurchmesser)));
    }

    public String getKronenform() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.id_kronenform)));
    }

    public int getPflanzjahr() {
        return CUtil.makeObjectToInt(graphic.getAttributes().get(RP.string(R.string.jahr_pflanzung)));
    }

    public String getSicherheitserwartung() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.id_sicherheitserwartung)));
    }


    public int getUmfang() {
        return CUtil.makeObjectToInt(graphic.getAttributes().get(RP.string(R.string.id_umfang)));
    }

    public String getPhysiologie() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.id_physiologie)));
    }

    public String getKontrollDatum() {
        // The stored date text is parsed and reformatted with CProperties.FORMAT_DATE; an empty
        // text skips parsing and yields an empty string.
        if (! kvsItem.getKontrolle_Datum().isEmpty()) {
            Date date = CUtil.getDateFromString(kvsItem.getKontrolle_Datum());
            return CProperties.FORMAT_DATE.format(date);
        } else
            return "";
    }

    /**
     * Reads from the control item that setAttributes loads, not from the Graphic attributes.
     */
    public String getnKontrolle_Text() { return CUtil.makeObjectToString(kvsItem.getnKontrolle_Text()); }

    public String getBewertung_Wurzel() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.bewertung_wurzel)));
    }

    public String getBewertung_Stamm() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.bewertung_stamm)));
    }

    public String getBewertung_Krone() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.bewertung_krone)));
    }

    public String getBewertung_Gruppe() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.bewertung_gruppe)));
    }

    public String getAlg01() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.alg01)));
    }

    public String getAlg02() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.alg02)));
    }

    public String getAlg03() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.alg03)));
    }

    public String getAlg04() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.alg04)));
    }

    public String getAlg05() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.alg05)));
    }

    public String getAlg06() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.alg06)));
    }

    public String getAlg07() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.alg07)));
    }

    public String getAlg08() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.alg08)));
    }

    public String getAlg09() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.alg09)));
    }

    public String getAlgByGruppentabelle() {
        // The Gruppentabelle setting is searched for each alg field name in order, alg01 to alg09,
        // and the first name it contains decides which value is returned. The result is null when
        // the setting is null or names none of them.
        String gt = ControlKatastereinstellungen.getInstance().getGruppentabelle();
        if(gt != null) {
            if (gt.contains(RP.fieldName(FieldNames.alg01)))
                return getAlg01();
            else if (gt.contains(RP.fieldName(FieldNames.alg02)))
                return getAlg02();
            else if (gt.contains(RP.fieldName(FieldNames.alg03)))
                return getAlg03();
            else if (gt.contains(RP.fieldName(FieldNames.alg04)))
                return getAlg04();
            else if (gt.contains(RP.fieldName(FieldNames.alg05)))
                return getAlg05();
            else if (gt.contains(RP.fieldName(FieldNames.alg06)))
                return getAlg06();
            else if (gt.contains(RP.fieldName(FieldNames.alg07)))
                return getAlg07();
            else if (gt.contains(RP.fieldName(FieldNames.alg08)))
                return getAlg08();
            else if (gt.contains(RP.fieldName(FieldNames.alg09)))
                return getAlg09();
        }
        return null;
    }


    public String getBw01() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.bw01)));
    }

    public String getBw02() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.bw02)));
    }

    public String getSo01() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.so01)));
    }

    public String getSo02() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.so02)));
    }

    public String getSo03() {
        return CUtil.makeObjectToString(graphic.getAttributes().get(RP.string(R.string.so03)));
    }

    public double getArea_gis() {
        return CUtil.makeObjectToDouble(graphic.getAttributes().get(RP.string(R.string.area_gis)));
    }

    public double getArea() {
        return CUtil.makeObjectToDouble(graphic.getAttributes().get(RP.string(R.string.area)));
    }

    public int getBaum_Anzahl() {
        // A count of -1 is reported as 0, so callers such as getAnteilArt see a non-negative
        // total.
        int bAnz =  CUtil.makeObjectToInt(graphic.getAttributes().get(RP.string(R.string.baum_anzahl)));
        if(bAnz == -1 )
            bAnz = 0;
        return bAnz;
    }

    public double getY() { return CUtil.makeObjectToDouble(graphic.getAttributes().get(RP.string(R.string.y))); }

    public List<FotoItem> getFotos() { return fotos; }

    public int getKontrollintervall_Monate() {
        // Looked up in ControlKontrollintervall only when both physiologie and
        // sicherheitserwartung are filled; otherwise the result is 0 months.
        if(!getPhysiologie().isEmpty() && !getSicherheitserwartung().isEmpty())
            return ControlKontrollintervall.getInstance().getKontrollintervall(getPhysiologie(), getSicherheitserwartung());
        else
            return 0;
    }

    public String getKontrolle_Bearbeiter() {
        return kvsItem.getKontrolle_Bearbeiter();
    }

    public String getKontrolle_Bewertung() {
        return kvsItem.getKontrolle_Bewertung();
    }

    public String getKontrolle_Kommentar() {
        return kvsItem.getKontrolle_Kommentar();
    }

    public List<MassnahmenItem> getListe_Massnahmen() {
        // Returns the stored list itself, so changes a caller makes to it affect this selection.
        return liste_Massnahmen;
    }

    public List<MassnahmeExecuteItem> getListe_Durchgefuehrte_Massnahmen() {
        // Not cached: each call runs a fresh LocalDBHandler query for the current guid_baum.
        return LocalDBHandler.getInstance().queryDurchgefuehrteMassnahmen(guid_baum);
    }


    public List<String> getListe_Symptome_Wurzel() {
        return liste_Symptome_Wurzel;
    }

    public List<String> getListe_Symptome_Stamm() {
        return liste_Symptome_Stamm;
    }

    public List<String> getListe_Symptome_Krone() {
        return liste_Symptome_Krone;
    }

    public List<String> getListe_Symptome_Gruppe() {
        return liste_Symptome_Gruppe;
    }

    public List<Art> getListe_Arten() {
        return liste_Arten;
    }

    public List<String> getListe_ArtenBotanisch_String() {
        // Builds a new list in the order of liste_Arten, one entry per species, so index i matches
        // liste_Arten.get(i). The German-name method below works the same way.
        List<String> botanisch = new ArrayList<>();
        for (Art a : liste_Arten) {
            botanisch.add(a.getArt_b());
        }
        return botanisch;
    }

    public List<String> getListe_ArtenDeutsch_String() {
        List<String> deutsch = new ArrayList<>();
        for (Art a : liste_Arten) {
            deutsch.add(a.getArt_d());
        }
        return deutsch;
    }

    public boolean canDeleteTree() {
        // Without an add date from isNewBaum the tree can't be deleted. Otherwise the "Bearbeiter"
        // attribute and that date go to CUtil.checkSameUserSameDay.
        if(dateWhenBaumWasAdded != null)
            return CUtil.checkSameUserSameDay(graphic.getAttributes().get("Bearbeiter").toString(), dateWhenBaumWasAdded, true);
        else
            return false;
    }

    public String getAnteilArt(int anz) {
        // Gives the share of the current tree count, rounded to a whole percent. For example, anz
        // 3 of a total of 8 gives 37.5, which rounds to 38 and is returned as "38%".
        int anteil = (int) Math.round(((double) anz / getBaum_Anzahl() * 100));
        return String.valueOf(anteil) + "%";
    }

    private int getAnzahlArten() {
        // Sum of the counts of all species entries; setArten stores this as the new baum_anzahl.
        int gesamtAnz = 0;
        for (Art a : liste_Arten) {
            gesamtAnz = gesamtAnz + a.getAnzahl();
        }
        return gesamtAnz;
    }

    // *************************************************************************************************************************
    // ***********    setter

    public void setGraphic(Graphic graphic) {
        this.graphic = graphic;
        // Must come after the assignment, because setAttributes reads GUID and category from the
        // new Graphic and reloads all related lists for it.
        setAttributes();
    }

    public void setCurrentIndex(int idx) { this.currentIndex = idx; }

    public void setValue(FieldNames fieldName, Object obj) {
        // Writes the value under the field's name and saves the whole feature immediately, so each
        // call is one save.
        String fName = RP.fieldName(fieldName);
        graphic.getAttributes().put(fName, obj);
        saveGraphic();
    }

    public void setKategorie(FieldNames fieldName, String value) {
        String fName = RP.fieldName(fieldName);
        graphic.getAttributes().put(fName, value);
        // category is updated before saving, so saveGraphic already sends the feature through the
        // update call for its new kind.
        category = getCategory(value);
        saveGraphic();
    }

    public void setNummer(int nummer, String plakette) {
        // nummer und plakette werden gemeinsam gesetzt
        graphic.getAttributes().put(RP.string(R.string.id_nummer), nummer);
        graphic.getAttributes().put(RP.string(R.string.id_plakette), plakette);
        saveGraphic();
    }

    public void setArt_botanisch(String value) {
        graphic.getAttributes().put(RP.string(R.string.art_botanisch), value);
        // The German name is looked up from the botanical one in CodeTables so both names stay a
        // matching pair; setArt_deutsch below does the reverse.
        String deutschValue = CodeTables.getInstance().getOtherArtOf(FieldNames.art_b, value);
        graphic.getAttributes().put(RP.string(R.string.art_deutsch), deutschValue);
        saveGraphic();

    }

    public void setArt_deutsch(String value) {
        graphic.getAttributes().put(RP.string(R.string.art_deutsch), value);
        String botValue = CodeTables.getInstance().getOtherArtOf(FieldNames.art_d, value);
        graphic.getAttributes().put(RP.string(R.string.art_botanisch), botValue);
        saveGraphic();
    }

    /**
     * The array must hold at least four values, in the order the comment below gives. All four are
     * stored before a single save.
     */
    public void setBaumwerte(int[] val) {
        // 0 = hoehe, 1 = kronendurchmesser, 2 = durchmesser, 3= umfang
        graphic.getAttributes().put(RP.string(R.string.id_hoehe), val[0]);
        graphic.getAttributes().put(RP.string(R.string.id_kronendurchmesser), val[1]);
        graphic.getAttributes().put(RP.string(R.string.id_durchmesser), val[2]);
        graphic.getAttributes().put(RP.string(R.string.id_umfang), val[3]);
        saveGraphic();
    }

    public void setNewPosition(Point point) {
        // The geometry and the x/y attributes are set together, so the point and its stored
        // coordinates agree before saving.
        graphic.setGeometry(point);
        graphic.getAttributes().put(RP.string(R.string.x), point.getX());
        graphic.getAttributes().put(RP.string(R.string.y), point.getY());
        saveGraphic();
    }

    public void setArten(Art art) {
        // A negative index marks a new entry, and a fresh Art is built from its names and count.
        // For an edited entry, the old one is removed by index and the edited one is appended, so
        // it moves to the end and the entries after it shift down one place.
        if(art.getIndex() < 0) {
            // Art wird hinzugefügt
            art = new Art(art.getArt_b(), art.getArt_d(), art.getAnzahl());
        } else {
            // Art wird verändert
            liste_Arten.remove(art.getIndex());
        }
        liste_Arten.add(art);
        // The total is recomputed from all entries rather than adjusted. For example, entries with
        // counts 3 and 5, with the first edited to 4, leave the list as [5, 4] and baum_anzahl as
        // 9.
        int baum_anz = getAnzahlArten();
        graphic.getAttributes().put(RP.string(R.string.baum_anzahl), baum_anz);
        saveGraphic();
    }

    public void deleteArten(Art art) {
        try {
            if(art.getIndex() < 0)  // Art existiert nicht
                return;
            // Unlike setArten, this adjusts the total by subtracting the entry's count from the
            // current baum_anzahl instead of summing the remaining entries.
            liste_Arten.remove(art.getIndex());
            int baum_anz = getBaum_Anzahl() - art.getAnzahl();
            graphic.getAttributes().put(RP.string(R.string.baum_anzahl), baum_anz);
            saveGraphic();
        } catch (Exception ex) {
            // Any failure, such as an index outside the list, is logged and swallowed, so the
            // caller gets no signal.
            ExceptionController.logException(ex);
        }
    }

    public void setListe_Symptome_Wurzel(List<String> symptomeWurzel, String bewertung) {
        // The list passed in becomes the stored list itself, not a copy, and the rating is saved
        // with it. The other symptom setters below work the same way.
        liste_Symptome_Wurzel = symptomeWurzel;
        graphic.getAttributes().put(RP.string(R.string.bewertung_wurzel), bewertung);
        saveGraphic();
    }

    public void setListe_Symptome_Stamm(List<String> symptomeStamm, String bewertung) {
        liste_Symptome_Stamm = symptomeStamm;
        graphic.getAttributes().put(RP.string(R.string.bewertung_stamm), bewertung);
        saveGraphic();
    }

    public void setListe_Symptome_Krone(List<String> symptomeKrone, String bewertung, String kronenform) {
        liste_Symptome_Krone = symptomeKrone;
        graphic.getAttributes().put(RP.string(R.string.bewertung_krone), bewertung);
        // The crown form is stored together with the crown rating and symptoms, so one save covers
        // all three.
        graphic.getAttributes().put(RP.string(R.string.id_kronenform),kronenform);
        saveGraphic();
    }

    public void setListe_Symptome_Gruppe(List<String> symptomeGruppe, String bewertung) {
        liste_Symptome_Gruppe = symptomeGruppe;
        graphic.getAttributes().put(RP.string(R.string.bewertung_gruppe), bewertung);
        saveGraphic();
    }

    public void setKontrolleInDB(String bewertung, String kommentar, String bearbeiter, String datum, String n_jahre_digit) {
        // Updates the current control item in place and hands it, with guid_baum, to the callback
        // for storing; no Graphic save happens here.
        kvsItem.setKontrolle_Kommentar(kommentar);
        kvsItem.setKontrolle_Bewertung(bewertung);
        kvsItem.setnKontrolle_Datum(datum);
        kvsItem.setnKontrolle_Text(n_jahre_digit);
        mCallback.insertVSinDB(guid_baum, kvsItem);
    }
    public void setKontrolleInDBNew(KVSItem kvs) {
        // Replaces the whole control item, so getters such as getKontrollDatum read from kvs
        // afterwards.
        kvsItem = kvs;
        mCallback.insertVSinDB(guid_baum, kvsItem);
    }
    // zum updaten der Fotos
    public void setFoto(String datei, String kommentar, boolean hasKommentarChanged) {
        // Nothing happens when hasKommentarChanged is false. Otherwise only the first photo whose
        // file name matches gets the new comment, and the change stays in the in-memory list,
        // since this method calls neither saveGraphic nor the callback.
        if(hasKommentarChanged) {
            for(FotoItem fItem : fotos) {
                if(fItem.getDatei().equals(datei)) {
                    fItem.setKommentar(kommentar);
                    return;
                }
            }
        }
    }


    /**
     *  GRAPHIC ZU GEOMETRIC DATABASE HOCHLADEN
     */
    private void saveGraphic() {
        // Single trees are saved with their root, trunk and crown symptom lists. Every other
        // category, including none, is saved as an area with group symptoms and species.
        if(isEinzelbaum())
            mCallback.updateBaum(graphic, liste_Symptome_Wurzel, liste_Symptome_Stamm, liste_Symptome_Krone );
        else
            mCallback.updateArea(graphic, liste_Symptome_Gruppe, liste_Arten );
    }


    // **********************************************************************

    private void setAttributes() {
        try {
            // The per-tree state is cleared first, so that if a lookup below throws, the previous
            // tree's photos, measures and lists are not left behind.
            currentIndex = -1;
            guid_baum = null;
            fotos.clear();
            kvsItem = new KVSItem();
            liste_Massnahmen.clear();
            liste_Symptome_Wurzel.clear();
            liste_Symptome_Stamm.clear();
            liste_Symptome_Krone.clear();
            liste_Symptome_Gruppe.clear();
            liste_Arten.clear();
            // A missing "GUID_Baum" or "Baum_Kategorie" attribute makes toString throw. That ends
            // loading at this point and is only logged by the catch below.
            guid_baum = CUtil.makeObjectToString(graphic.getAttributes().get("GUID_Baum").toString());
            category = getCategory(graphic.getAttributes().get("Baum_Kategorie").toString());
            // The query results replace the cleared list objects, so lists handed out earlier by
            // getters are no longer the ones stored here.
            fotos = LocalDBHandler.getInstance().queryFotos(guid_baum);
            liste_Massnahmen = LocalDBHandler.getInstance().queryMassnahmenXY(guid_baum);
            kvsItem = LocalDBHandler.getInstance().queryKVS(guid_baum);
            dateWhenBaumWasAdded = LocalDBHandler.getInstance().isNewBaum(guid_baum);

            // Only single trees load root, trunk and crown symptoms. Every other category loads
            // group symptoms and the species list instead, matching how saveGraphic writes them
            // back.
            if(category == Category.Einzelbaum) {
                liste_Symptome_Krone = LocalDBHandler.getInstance().querySymptome("tbl_Symptome_Krone", RP.string(R.string.sympt_krone), guid_baum);
                liste_Symptome_Wurzel = LocalDBHandler.getInstance().querySymptome("tbl_Symptome_Wurzel", RP.string(R.string.sympt_wurzeln), guid_baum);
                liste_Symptome_Stamm = LocalDBHandler.getInstance().querySymptome("tbl_Symptome_Stamm", RP.string(R.string.sympt_stamm), guid_baum);
            } else {
                liste_Symptome_Gruppe = LocalDBHandler.getInstance().querySymptome("tbl_Symptome_Gruppe", RP.string(R.string.sympt_gruppe), guid_baum);
                liste_Arten = LocalDBHandler.getInstance().queryArten(guid_baum);
            }
        } catch(Exception ex) {
            // Errors are logged, not rethrown, so setGraphic returns normally with whatever state
            // was loaded before the failure.
            Log.e("Arbokat", getClass().getSimpleName() + ": setAttributes(): " + ex.getMessage());
        }
    }


    // *************************************************************************************************************************
    // *********    check required fields
    
    public boolean checkRequiredFieldsOfRegisterAllgemein() {
        // Returns false at the first required field that is missing. The number counts as missing
        // only below 0, so 0 passes, while the measurements further down need a value above 0.
        if(ControlFelder.getInstance().isRequiredField(FieldNames.nummer)) {
            if(getNummer() < 0)
                return false;
        }
        if(ControlFelder.getInstance().isRequiredField(FieldNames.plakette)) {
            if(getPlakette().isEmpty())
                return false;
        }

        // Species names are required only for single trees; areas keep their species in
        // liste_Arten instead.
        if(isEinzelbaum()) {
            if(ControlFelder.getInstance().isRequiredField(FieldNames.art_b)) {
                if(getpArt_botanisch().isEmpty())
                    return false;
            }
            if(ControlFelder.getInstance().isRequiredField(FieldNames.art_d)) {
                if(getpArt_deutsch().isEmpty())
                    return false;
            }
        }
        if(ControlFelder.getInstance().isRequiredField(FieldNames.durchmesser)) {
            if(getDurchmesser() <= 0)
                return false;
        }
        if(ControlFelder.getInstance().isRequiredField(FieldNames.umfang)) {
            if(getUmfang() <= 0)
                return false;
        }
        if(ControlFelder.getInstance().isRequiredField(FieldNames.kronen_dm)) {
            if(getKronendurchmesser() <= 0)
                return false;
        }
        if(ControlFelder.getInstance().isRequiredField(FieldNames.hoehe)) {
            if(getHoehe() <= 0)
                return false;
        }

        // The fields alg01 to alg09 are checked only when they are configured as both active and
        // required.
        if(ControlFelder.getInstance().isAktivAndRequired(FieldNames.alg01)) {
            if(getAlg01().isEmpty())
                return false;
        }
        if(ControlFelder.getInstance().isAktivAndRequired(FieldNames.alg02)) {
            if(getAlg02().isEmpty())
                return false;
        }
        if(ControlFelder.getInstance().isAktivAndRequired(FieldNames.alg03)) {
            if(getAlg03().isEmpty())
                return false;
        }
        if(ControlFelder.getInstance().isAktivAndRequired(FieldNames.alg04)) {
            if(getAlg04().isEmpty())
                return false;
        }
        if(ControlFelder.getInstance().isAktivAndRequired(FieldNames.alg05)) {
            if(getAlg05().isEmpty())
                return false;
        }
        if(ControlFelder.getInstance().isAktivAndRequired(FieldNames.alg06)) {
            if(getAlg06().isEmpty())
                return false;
        }
        if(ControlFelder.getInstance().isAktivAndRequired(FieldNames.alg07)) {
            if(getAlg07().isEmpty())
                return false;
        }
        if(ControlFelder.getInstance().isAktivAndRequired(FieldNames.alg08)) {
            if(getAlg08().isEmpty())
                return false;
        }
        if(ControlFelder.getInstance().isAktivAndRequired(FieldNames.alg09)) {
            if(getAlg09().isEmpty())
                return false;
        }
        return true;
    }



    public boolean checkRequiredFieldsOfRegisterSymptome() {
        // Single trees need the root, trunk and crown ratings and the crown form. Areas need the
        // tree count, area and group rating instead.
        if(isEinzelbaum()) {
            if (ControlFelder.getInstance().isRequiredField(FieldNames.bew_wurzel)) {
               if(getBewertung_Wurzel().isEmpty())
                   return false;
            }
            if (ControlFelder.getInstance().isRequiredField(FieldNames.bew_stamm)) {
                if(getBewertung_Stamm().isEmpty())
                    return false;
            }
            if (ControlFelder.getInstance().isRequiredField(FieldNames.bew_krone)) {
                if(getBewertung_Krone().isEmpty())
                    return false;
            }
            if (ControlFelder.getInstance().isRequiredField(FieldNames.k_form)) {
                if(getKronenform().isEmpty())
                    return false;
            }
        } else {
            if (ControlFelder.getInstance().isRequiredField(FieldNames.baum_anzahl)) {
                // Reads the raw attribute instead of calling getBaum_Anzahl, which would turn -1
                // into 0 and let an unset count pass.
                if(CUtil.makeObjectToInt(graphic.getAttributes().get(RP.string(R.string.baum_anzahl))) < 0)
                    return false;
            }
            if (ControlFelder.getInstance().isRequiredField(FieldNames.area)) {
                if(getArea() < 0)
                    return false;
            }
            if (ControlFelder.getInstance().isRequiredField(FieldNames.bew_gruppe)) {
                if(getBewertung_Gruppe().isEmpty())
                    return false;
            }
        }
        return true;
    }

    public boolean checkRequiredFieldsOfRegisterBewertung() {
        if(ControlFelder.getInstance().isRequiredField(FieldNames.vitalitaet)) {
            if(getVitalitaet().isEmpty())
                return false;
        }
        if(ControlFelder.getInstance().isRequiredField(FieldNames.physiologie)) {
            if(getPhysiologie().isEmpty())
                return false;
        }
        if(ControlFelder.getInstance().isRequiredField(FieldNames.jahr_pflanzung)) {
            // The planting year counts as missing only below 0, so a stored 0 passes.
            if(getPflanzjahr() < 0)
                return false;
        }
        if(ControlFelder.getInstance().isRequiredField(FieldNames.sicherheitserwartung)) {
            if(getSicherheitserwartung().isEmpty())
                return false;
        }
        // The bw and so fields, like the alg fields, count only when active and required, while
        // the fixed fields need only to be required.
        if(ControlFelder.getInstance().isAktivAndRequired(FieldNames.bw01)) {
            if(getBw01().isEmpty())
                return false;
        }
        if(ControlFelder.getInstance().isAktivAndRequired(FieldNames.bw02)) {
            if(getBw02().isEmpty())
                return false;
        }
        if(ControlFelder.getInstance().isRequiredField(FieldNames.sonstiges)) {
            if(getSonstiges().isEmpty())
                return false;
        }
        if(ControlFelder.getInstance().isAktivAndRequired(FieldNames.so01)) {
            if(getSo01().isEmpty())
                return false;
        }
        if(ControlFelder.getInstance().isAktivAndRequired(FieldNames.so02)) {
            if(getSo02().isEmpty())
                return false;
        }
        if(ControlFelder.getInstance().isAktivAndRequired(FieldNames.so03)) {
            if(getSo03().isEmpty())
                return false;
        }
        return true;
    }

    /**
     * Each required field of bew_kontrolle, nKD and kommentar_vs must be filled.
     */
    public boolean checkRequiredFieldsOfRegisterKontrolle() {
        // TextUtils.isEmpty treats null as empty too, so a control value never set on the KVSItem
        // fails its required check. The first failing field ends the check.
        if(ControlFelder.getInstance().isRequiredField(FieldNames.bew_kontrolle) && TextUtils.isEmpty(kvsItem.getKontrolle_Bewertung())) {
           return false;
        } else if(ControlFelder.getInstance().isRequiredField(FieldNames.nKD) && TextUtils.isEmpty(kvsItem.getnKontrolle_Text())) {
           return false;
        } else if(ControlFelder.getInstance().isRequiredField(FieldNames.kommentar_vs) && TextUtils.isEmpty(kvsItem.getKontrolle_Kommentar())) {
             return false;
        }
        return true;
    }


}
