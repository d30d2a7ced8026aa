package com.evnoren.arbokatapp.listener;

import com.evnoren.arbokatapp.model.ServiceItems.KontrollvorgangItem;

/**
 * Fragments call these to pass selections and form input to their host.
 */
public interface FragmentListenersLA {
    void oAS_SelectKontrollvorgang(KontrollvorgangItem clickedKontrollvorgang);

    void oAS_SelectKatastername(String katastername);

    void oAS_ShowADatenschutz();

    void oAS_KatasterAuswahlListView(int position, String id, String[] array);

    /**
     * All demo form fields are passed as plain strings.
     */
    void oAS_DemoversionFragment(String vorname, String nachname, String PLZ, String Ort, String textNachricht);
}
