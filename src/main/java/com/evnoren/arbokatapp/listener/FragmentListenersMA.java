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

/**
 * Fragments call these to reach their host activity for navigation, edits and data updates.
 */
public interface FragmentListenersMA {

    void oAS_RegisterFotos(FieldNames fieldName, Drawable drawable);

    void oAS_InformationFragment(boolean hasChanged);

    void oAS_MoveOrDeleteTreeFragment(FieldNames fieldName);

    void oAS_EditNummerFragment(String arcgisNumber, String newNumber);

    void execute_Massnahme(MassnahmenItem clickedItem);

    void oAS_Massnahme_Fragment_SetMassnahme(MassnahmenItem prev_Massnahme, MassnahmenItem current_Massnahme, boolean historyAction);

    void oAS_BaumwerteFragment(int[] attributeIndizes);

    void oAS_Massnahme_SaveAFH(String latLongCoordination);

    /**
     * Several int and Map parameters share a type, so swapped arguments compile without error;
     * keep the order exact.
     */
    void shareIntent(long valueIDGraphic, long valueAction, int valueFachbereichAS, int valueFachbereichHK, int valueFachbereichHT,
    int valueMassnahmeID, Map<String, Integer> mapPEI_AS, Map<String, Integer> mapPEI_HK, Map<String, Integer> mapPEI_HT, int countX);

    void onListFragmentInteraction(List<MapItem> mapItems);

    void donwloadMapItem(MapItem mapItem);

    void deleteOfflineMapItem(MapItem mapItem);

    void prepareMassnahmeFragment(MassnahmenItem massnahmeItem, boolean isTransactionFragment);
    void prepareAuswahlFragment(FieldNames fieldName, String title);
    void prepareCheckFragment(FieldNames fieldName, String title);
    void prepareSearchBaumartFragment(FieldNames fieldName, String title, Art baumart, int reportID);
    void showDateChooserDialog(long earliest, long latest);
    void showFragment(String tag, Fragment showFragment, Bundle args);
    void prepareAuswahlBaumdatenFragment(int[] attributeIndizes);
    void prepareMassnahmeExecuteFragment(MassnahmeExecuteItem executeItem);
    void prepareAuswahlMassnahmenFragment(FieldNames fieldName, int severityID, String title);
    void prepareSymptomeCheckFragment(FieldNames fieldName);

    void closeFragment();
    void undo();
    void checkRequiredFields();
    /**
     * The three string lists share a type, so their order must match the declaration.
     */
    void updateBaum(Graphic selectedGraphic, List<String> nummern, List<String> kroneML, List<String> kroneMS);
    void showPhysiologyCountsDialog(String title, List<StatisticDetailItem> list);
    /**
     * Takes the full new code list together with one code to add and one to remove.
     */
    void updateSymptome(FieldNames fieldName, List<String> newCodes, String addCode, String removeCode);
    void showCodeValues(FieldNames fieldName, String sqlField);
    void saveArtFlaeche(Art baumart, boolean allowRequirementCheck);
    /**
     * flaechenID and arts are passed as separate parallel lists.
     */
    void updateArea(Graphic selectedGraphic, List<String> flaechenID, List<Art> arts);
    void deleteArtFlaeche(Art baumart);
    void updateValue(FieldNames fieldName, Object fieldValue);
    void cutGraphic(String sqlField);
    void onItemSelected(FieldNames fieldName, String item);
    void insertVSinDB(String tabelle, KVSItem neuesVS);
    void addMassnahmeArten(String codes, int newMassLFDID);
    /**
     * peiEdit comes first and the mode flag second; both are boolean, so swapping them compiles
     * silently.
     */
    void setCreating(boolean peiEdit, boolean isCreating);
    /**
     * Same argument order as setCreating.
     */
    void setEditing(boolean peiEdit, boolean isEditing);
    void addGraphic();
    void deleteGraphic();
    void clearSelection();
    void deleteCorner();

    void lockSideMenu(boolean isLocked);
}
