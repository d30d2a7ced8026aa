/*
 * Callback contract through which fragments ask their implementer to prepare and show other
 * fragments and to report edited field values. It also covers managing Massnahme and Art records,
 * updating tree and area Graphics with symptom lists, handling offline MapItems, and switching
 * creating or editing mode. Every method returns void, so a call only hands data over, and any
 * result has to reach the fragment by some other route.
 */
package com.evnoren.arbokatapp.listener;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.esri.arcgisruntime.mapping.view.Graphic;
import com.evnoren.arbokatapp.model.Drawable;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.item.Art;
import com.evnoren.arbokatapp.model.item.KVSItem;
import com.evnoren.arbokatapp.model.item.MapItem;
import com.evnoren.arbokatapp.model.item.MassnahmeExecuteItem;
import com.evnoren.arbokatapp.model.item.MassnahmenItem;
import com.evnoren.arbokatapp.model.item.StatisticDetailItem;

import java.util.List;
import java.util.Map;

public interface FragmentListenersMA {

    void oAS_RegisterFotos(FieldNames fieldName, Drawable drawable);

    void oAS_InformationFragment(boolean export);

    void oAS_MoveOrDeleteTreeFragment(FieldNames fieldName);

    void oAS_EditNummerFragment(String nummer, String plakette);

    void execute_Massnahme(MassnahmenItem clickedItem);

    void oAS_Massnahme_Fragment_SetMassnahme(MassnahmenItem newItem, MassnahmenItem oldItem, boolean isNewMassnahme);

    void oAS_BaumwerteFragment(int[] baumwerte);

    void oAS_Massnahme_SaveAFH(String afh);

    /**
     * Ten positional parameters, several of them ints or String-to-Integer maps, so arguments must
     * be passed in exactly this order; only the measures count has a user value as a single int
     * rather than a map.
     */
    void shareIntent(long from, long till, int treesNew, int treesCutted, int treesControlled,
    int measuresClosed, Map<String, Integer> userTreesNew, Map<String, Integer> userTreesCutted, Map<String, Integer> userTreesControlled, int userMeasures);

    void onListFragmentInteraction(List<MapItem> mapItems);

    void donwloadMapItem(MapItem mapItem);

    void deleteOfflineMapItem(MapItem mapItem);

    void prepareMassnahmeFragment(MassnahmenItem massnahmeItem, boolean isNewMassnahme);
    void prepareAuswahlFragment(FieldNames fieldName, String value);
    void prepareCheckFragment(FieldNames fieldName, String value);
    void prepareSearchBaumartFragment(FieldNames fieldName, String value, Art baumart, int anzahl);
    void showDateChooserDialog(long dateFrom, long dateTill);
    void showFragment(String tag, Fragment fragment, Bundle args);
    void prepareAuswahlBaumdatenFragment(int[] baumwerte);
    void prepareMassnahmeExecuteFragment(MassnahmeExecuteItem executeItem);
    void prepareAuswahlMassnahmenFragment(FieldNames fieldName, int id, String value);
    void prepareSymptomeCheckFragment(FieldNames fieldName);

    void closeFragment();
    void undo();
    void checkRequiredFields();
    /**
     * Takes three separate symptom lists, while updateArea takes a single symptom list plus the
     * Art list; the three List<String> parameters here share one type, so their order decides
     * which list is which.
     */
    void updateBaum(Graphic graphic, List<String> symptomeWurzel, List<String> symptomeStamm, List<String> symptomeKrone);
    void showPhysiologyCountsDialog(String title, List<StatisticDetailItem> list);
    void updateSymptome(FieldNames fieldName, List<String> symptome, String bewertung, String kronenform);
    void showCodeValues(FieldNames fieldName, String fieldValue);
    void saveArtFlaeche(Art baumart, boolean isNew);
    void updateArea(Graphic graphic, List<String> symptomeGruppe, List<Art> arten);
    void deleteArtFlaeche(Art baumart);
    void updateValue(FieldNames fieldName, Object fieldValue);
    void cutGraphic(String cutDatum);
    void onItemSelected(FieldNames fieldName, String item);
    void insertVSinDB(String guidBaum, KVSItem kvsItem);
    void addMassnahmeArten(String baumart, int anzahl);
    /**
     * The mode flag comes first and save second; both are boolean, so swapping them compiles
     * silently.
     */
    void setCreating(boolean isCreating, boolean save);
    /**
     * Same parameter order as setCreating: mode flag first, save second.
     */
    void setEditing(boolean isEditing, boolean save);
    void addGraphic();
    void deleteGraphic();
    void clearSelection();
    void deleteCorner();

    void lockSideMenu(boolean isLocked);
}
