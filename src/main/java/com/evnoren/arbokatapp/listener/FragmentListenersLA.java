/*
 * Callbacks for a chosen KontrollvorgangItem or Kataster name, showing Datenschutz, a Kataster
 * selection list, and Demoversion form values. All return void.
 */
package com.evnoren.arbokatapp.listener;

import com.evnoren.arbokatapp.model.ServiceItems.KontrollvorgangItem;

public interface FragmentListenersLA {
    void oAS_SelectKontrollvorgang(KontrollvorgangItem clickedKontrollvorgang);

    void oAS_SelectKatastername(String katastername);

    void oAS_ShowADatenschutz();

    void oAS_KatasterAuswahlListView(int position, String title, String[] names);

    void oAS_DemoversionFragment(String anrede, String institution, String vorname, String nachname, String email);
}
