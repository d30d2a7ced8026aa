/*
 * Shows the latest control of the selected tree, with the values read from CSelectedBaum, a colour
 * dot from the next-control text, and below it the tree's measures sorted by urgency. onCreateView
 * binds the views, fills the labels from ControlFelder aliases and calls setText; onResume calls
 * setText again. setText does its work only when the selected tree has a graphic: it fills the
 * values, rebuilds the measure rows through updateTextMassnahmen and marks empty required fields.
 * Tapping the control card, a measure row, or the new-measure button (only for users where
 * isEditorOrPflegeUser is true) hands control to the host activity through mCallback.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.item.MassnahmenItem;
import com.evnoren.arbokatapp.model.tables.CodeTables;
import com.evnoren.arbokatapp.model.tables.ControlFelder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment fuer die Darstellung der Kontrollen (Maßnahmen Knoten)
 * eines ausgewählten Baumes
 * In diesem Fragment wird die Darstellung der Aktuellen Kontrolle angezeigt.
 */

public class RegisterKontrolleFragment extends Fragment {

    // Hier werden alle Bearbeitungselemente anlegt, inflated und genutzt
    private TextView title_kontrolldatum;
    private TextView title_verkehrssicherheit;
    private TextView title_n_Kontrolle;
    private TextView title_kommentar_vs;
    /**
     * Colour dot whose background setText sets from the next-control text via
     * CUtil.getColorBynKontrolleText.
     */
    private RelativeLayout color_kontrolle;
    /**
     * Value views refilled by setText; setRequiredFields checks their text right after it is set.
     */
    private TextView kontrolldatum;
    private TextView kontrolle_user;
    private TextView verkehrssicherheit;
    private TextView n_Kontrolle;
    private TextView kommentar_vs;
    private LinearLayout massnahmen_Layout;
    /**
     * Created empty in onCreate, then reassigned to whatever CSelectedBaum.getListe_Massnahmen
     * returns; sorting and setMassnahmen act on that returned list.
     */
    private List<MassnahmenItem> massnahmenItems;

    // Um aus diesem Fragment anstehende Aktivitaeten zu initiieren, muss dieses über
    // einen instanziierten FragmentListener ausgefuehrt werden. Die MainActivity implementiert
    // die FragmentListener-Methoden und ist daher als Host für bestimmte Aktionen hier zwingend
    // einzubinden.
    private FragmentListenersMA mCallback;

    /**
     * **************************************************************************
     * ** Klassen-Methoden **
     **/
    public static RegisterKontrolleFragment newInstance() {
        return new RegisterKontrolleFragment();
    }

    /* Wird ausgefuehrt, sobald das Fragment mit seiner Hostactivity verbunden ist. Bei unkorrekter
    Initialisierung wird eine klare Fehlermeldung ausgegeben. */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Casting to MainActivity rather than the interface makes any other host fail here
            // with the rethrown message.
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentListenersMA");
        }
    }

    /* Wird ausgefuehrt, sobald das Fragment aktiv wird. */
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the values and measure rows on each resume; nothing changes when the tree has
        // no graphic.
        setText();
    }

    /**
     * **************************************************************************
     * ** Methoden anlegen/erzeugen **
     **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so the list is non-null even if setText skips its body because no graphic is
        // set.
        massnahmenItems = new ArrayList<>();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Fragment's Layout inflaten:
        View view = inflater.inflate(R.layout.register_kontrolle, null);

        title_kontrolldatum = view.findViewById(R.id.title_kontrolldatum);
        color_kontrolle = view.findViewById(R.id.color_kontrolle);
        kontrolldatum = view.findViewById(R.id.kontrolldatum);
        kontrolle_user = view.findViewById(R.id.kontrolle_user);
        title_n_Kontrolle = view.findViewById(R.id.title_n_kontrolle);
        n_Kontrolle = view.findViewById(R.id.n_kontrolle);
        title_verkehrssicherheit = view.findViewById(R.id.title_verkehrssicherheit);
        verkehrssicherheit = view.findViewById(R.id.verkehrssicherheit);
        title_kommentar_vs = view.findViewById(R.id.title_kommentar);
        kommentar_vs = view.findViewById(R.id.kommentar);
        massnahmen_Layout = view.findViewById(R.id.massnahmen_layout);
        Button neue_Massnahme = view.findViewById(R.id.button_massnahme);
        // The comment field is display-only in this view.
        kommentar_vs.setEnabled(false);


        //Clickfkt
        CardView card_kontrolle = view.findViewById(R.id.card_kontrolle);
        // Tapping the card closes the keyboard and asks the host to show a new KontrolleFragment,
        // passing the string "kontrolle_verkehrssicherheit" and null.
        card_kontrolle.setOnClickListener(UIEvents.addOnClickListener(v -> {
            UIEvents.closeKeyboard(card_kontrolle);
            mCallback.showFragment("kontrolle_verkehrssicherheit", new KontrolleFragment(), null);
        }));
        // A new measure starts from an item for the selected tree's guid with false as its second
        // argument, and opens with true as the flag; for other users the tap only closes the
        // keyboard.
        neue_Massnahme.setOnClickListener(v -> {
            UIEvents.closeKeyboard(card_kontrolle);
            if(CurrentUser.getInstance().isEditorOrPflegeUser()){
                mCallback.prepareMassnahmeFragment(new MassnahmenItem(CSelectedBaum.getInstance().getGuid_Baum(), false), true);
            }
        });
        // Labels first, then values; setText also needs every view bound above.
        setTitle();
        setText();
        return view;
    }

    //Hilfsfunktion für die Initialisierung; liest die aktuellen Daten ein und updatet die UI
    public void setText() {
        try {
            // Without a graphic on the selected tree, nothing is updated and the previous text and
            // rows stay in place.
            if (CSelectedBaum.getInstance().getGraphic() != null) {
                String kontrolldatum_text = CSelectedBaum.getInstance().getKontrollDatum();
                String kontrolle_user_text = CSelectedBaum.getInstance().getKontrolle_Bearbeiter();
                String n_Kontrolle_text = CSelectedBaum.getInstance().getnKontrolle_Text();
                String verkehrssicherheit_text = CSelectedBaum.getInstance().getKontrolle_Bewertung();
                String kommentar_text = CSelectedBaum.getInstance().getKontrolle_Kommentar();
                kontrolldatum.setText(kontrolldatum_text);
                kontrolle_user.setText(kontrolle_user_text);
                verkehrssicherheit.setText(verkehrssicherheit_text);
                n_Kontrolle.setText(n_Kontrolle_text);
                kommentar_vs.setText(kommentar_text);
                UIEvents.setBackgroundColorDot(color_kontrolle, CUtil.getColorBynKontrolleText(n_Kontrolle_text));
                massnahmenItems =CSelectedBaum.getInstance().getListe_Massnahmen();
                sortMassnahmen();
                updateTextMassnahmen();
                // Runs last because it checks the text that the lines above just set.
                setRequiredFields();
            }
        }catch (Exception ex){
            // Any failure is logged and the rest of the update is skipped, leaving the views
            // partly filled.
            ExceptionController.logException(ex);
        }
    }

    //belegt Labels mit entsprechenden Aliases
    private void setTitle() {
        // Labels come from the ControlFelder field configuration, keyed by FieldNames constants.
        title_kontrolldatum.setText(ControlFelder.getInstance().getAlias(FieldNames.kontrolldatum));
        title_verkehrssicherheit.setText(ControlFelder.getInstance().getAlias(FieldNames.bew_kontrolle));
        title_n_Kontrolle.setText(ControlFelder.getInstance().getAlias(FieldNames.nKD));
        title_kommentar_vs.setText(ControlFelder.getInstance().getAlias(FieldNames.kommentar_vs));
    }

    //je nachdem, ob Maßnahmen angelegt wurden, werden diese gelistet angezeigt
    private void setTextViewM() {

        //Layout Maßnahme individualisieren und inflaten
        //holt die Codewerte der Dringlichkeit für die Farbe
        List<String> dringlichkeitValues = CodeTables.getInstance().getAllStringValues(FieldNames.dringlichkeit);

        // Rows are appended in list order, so the sort done before this call decides display
        // order; the caller must clear massnahmen_Layout first or rows pile up.
        try {
            for (int i = 0; i < massnahmenItems.size(); i++) {
                // Copy of i for the lambda; the listener looks the item up by index when tapped,
                // so it relies on massnahmenItems still holding the same order then.
                final int index = i;
                // Flags the item before its row is built.
                setMassnahmen(i);
                @SuppressLint("InflateParams") View itemView = LayoutInflater.from(CContext.getContext()).inflate(R.layout.item_massnahme, null);
                // The click goes through UIEvents.addOnClickListenerNotReader; existing items open
                // with false as the flag, unlike the new-measure button.
                itemView.setOnClickListener(UIEvents.addOnClickListenerNotReader(v -> {
                    UIEvents.closeKeyboard(v);
                    mCallback.prepareMassnahmeFragment(massnahmenItems.get(index),false);
                }));
                TextView tv_massnahme = itemView.findViewById(R.id.massnahme);
                RelativeLayout rl_color = itemView.findViewById(R.id.color_massnahme);
                TextView tv_dringlichkeit = itemView.findViewById(R.id.dringlichkeit);
                String massnahme_text = massnahmenItems.get(i).getMassnahme();
                String dringlichkeit = massnahmenItems.get(i).getDringlichkeit();
                tv_massnahme.setText(massnahme_text);
                tv_dringlichkeit.setText(dringlichkeit);
                // The dot colour is chosen from the urgency value and the code table values loaded
                // above.
                UIEvents.setBackgroundColorDot(rl_color, CUtil.getColorForValue(FieldNames.dringlichkeit,dringlichkeitValues, dringlichkeit, false));
                massnahmen_Layout.addView(itemView);
            }
        }catch (Exception ex){
            ExceptionController.logException(ex);
        }
    }

    //setzt den Bearbeitungsstatus einer vorhandenen Maßnahme
    private void setMassnahmen(int i) {
        // equals is called on the current user's editor value, so that value must be non-null; a
        // null aufnahme_bearbeiter on the item simply gives false.
        boolean samebearbeiter = CurrentUser.getInstance().getBearbeiter().equals(massnahmenItems.get(i).getAufnahme_bearbeiter());
        MassnahmenItem item = massnahmenItems.get(i);
        item.setAufnahme_datum(massnahmenItems.get(i).getAufnahme_datum());
        // Every listed item is marked executable and not new; setSameBearbeiter records whether
        // the current user matches the item's aufnahme_bearbeiter.
        item.setExecuteable(true);
        item.setNewItem(false);
        item.setSameBearbeiter(samebearbeiter);
    }

    //Maßnahmen holen und die Ansicht aktualisieren
    public void updateTextMassnahmen() {
        try {
            // Old rows are cleared before reloading, so repeated calls don't duplicate them.
            massnahmen_Layout.removeAllViewsInLayout();
            massnahmenItems =CSelectedBaum.getInstance().getListe_Massnahmen();
            sortMassnahmen();
            setTextViewM();
            // With no measures the layout is hidden entirely instead of leaving an empty area.
            if (massnahmenItems.size() == 0) {
                massnahmen_Layout.setVisibility(View.GONE);
            } else {
                massnahmen_Layout.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            // Unlike setText, a failure here only goes to Logcat under the tag "Arbokat", not to
            // ExceptionController.
            Log.e("Arbokat", "RegisterKontrolleFragment: updateTextMassnahmen: " + e.getMessage());
        }
    }

    //sortier Maßnahmen nach Dringlichkeit
    private void sortMassnahmen() {
        // The urgency code table is read on every sort; its list order is the sort order.
        List<String> dringlichkeitValues =CodeTables.getInstance().getAllStringValues(FieldNames.dringlichkeit);
        Collections.sort(massnahmenItems, (s1, s2) -> {
            // The position in the code table gives the order. With ["A","B","C"], "B" gives 1. An
            // unknown "D" gives -1, so it sorts ahead of every known value.
            int s1value = dringlichkeitValues.indexOf(s1.getDringlichkeit());
            int s2value = dringlichkeitValues.indexOf(s2.getDringlichkeit());
            // Ascending by position: with ["A","B","C"], items rated C, A, B end up A, B, C.
            // Collections.sort is stable, so items with equal urgency keep their relative order.
            return Integer.compare(s1value, s2value);
        });
    }

    //setzt markierte RequiredFields
    private void setRequiredFields(){
        // Each check runs only for a field configured as required; setRequiredView gets true when
        // the view's text is empty and false when it has text.
        if (ControlFelder.getInstance().isRequiredField(FieldNames.kontrolldatum))
            UIEvents.setRequiredView(kontrolldatum, kontrolldatum.getText().toString().isEmpty());
        if (ControlFelder.getInstance().isRequiredField(FieldNames.nKD))
            UIEvents.setRequiredView(n_Kontrolle, n_Kontrolle.getText().toString().isEmpty());
        if (ControlFelder.getInstance().isRequiredField(FieldNames.bew_kontrolle))
            UIEvents.setRequiredView(verkehrssicherheit, verkehrssicherheit.getText().toString().isEmpty());
        if (ControlFelder.getInstance().isRequiredField(FieldNames.kommentar_vs))
            UIEvents.setRequiredView(kommentar_vs, kommentar_vs.getText().toString().isEmpty());
    }
}
