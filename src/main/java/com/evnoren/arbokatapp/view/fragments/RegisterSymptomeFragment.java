/*
 * Shows and edits the symptom assessment of the tree object held by CSelectedBaum, in one of two
 * layouts. A single tree gets root, trunk and crown cards with symptom lists, ratings and crown
 * form. A group gets a species list, tree count, GIS area, an editable area and one group symptom
 * card. onCreateView binds the views, sets field titles and fills them through setTextSymptome,
 * which onResume calls again so the data is re-read from CSelectedBaum whenever the fragment
 * resumes. Taps are forwarded to the host through mCallback, an edited area is sent back through
 * mCallback.updateValue, and setRequiredFields runs last because it reads the text already placed
 * in the views.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.item.Art;
import com.evnoren.arbokatapp.model.tables.CodeTables;
import com.evnoren.arbokatapp.model.tables.ControlFelder;

import java.util.Collections;
import java.util.List;

public class RegisterSymptomeFragment extends Fragment {

    //Parent View
    private FragmentListenersMA mCallback;
    /**
     * Area text last written into the area field by setTextSymptome; the focus listener compares
     * the edited text against it to decide whether a value must be sent to the host.
     */
    private String old_Area = "";
    /************** Wurzel **************/
    private CardView card_wurzel;
    private TextView text_Wurzel;
    private TextView text_Bewertung_Wurzel;
    private RelativeLayout color_wurzel;
    /************** Stamm **************/
    private CardView card_stamm;
    private TextView text_Stamm;
    private TextView text_Bewertung_Stamm;
    private RelativeLayout color_stamm;
    /************** Krone **************/
    private CardView card_krone;
    private TextView text_Krone;
    private TextView text_Bewertung_Krone;
    private RelativeLayout color_krone;
    /************** Symptome **************/
    private CardView card_symtpome;
    private TextView text_Symptome;
    private Button button_add_art;
    private TextView text_Bewertung_Gruppe;
    private RelativeLayout color_gruppe;
    /************** union **************/
    private TextView title_kronenform;
    private TextView title_area;
    private TextView title_area_gis;
    private TextView title_count_trees;
    /**
     * The only editable value on this screen; its listeners are installed by setListeners in the
     * group branch of setTextSymptome.
     */
    private EditText area;
    private TextView area_gis;
    private TextView count_trees;
    private TextView editText_Kronenform;
    /************** Arten **************/
    private CardView card_arten;
    /**
     * Holds one inflated item_art row per species and is rebuilt from scratch by setTextViewArten.
     */
    private LinearLayout layout_arten;

    /**
     * Takes no arguments because all displayed data comes from the CSelectedBaum singleton.
     */
    public static RegisterSymptomeFragment newInstance() {
        return new RegisterSymptomeFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Make sure that container activity implement the callback interface
        try {
            // The cast is to MainActivity, so any other host context fails here and is rethrown
            // with a descriptive message; mCallback is then used by the click and focus listeners.
            mCallback = (MainActivity) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentListenersMA");
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refills every view from CSelectedBaum and re-registers the listeners; the setOn...
        // setters hold one listener each, so repeated calls replace rather than stack them.
        setTextSymptome();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.register_symptome, null);

        title_count_trees = layout.findViewById(R.id.title_count_trees);
        title_area_gis = layout.findViewById(R.id.title_area_gis);
        title_area = layout.findViewById(R.id.title_area);
        text_Wurzel = layout.findViewById(R.id.symptome_wurzel);
        text_Stamm = layout.findViewById(R.id.symptome_stamm);
        text_Krone = layout.findViewById(R.id.symptome_krone);
        text_Symptome = layout.findViewById(R.id.symptome);
        editText_Kronenform = layout.findViewById(R.id.Kronenform_EditText);
        text_Bewertung_Wurzel = layout.findViewById(R.id.bewertung_wurzel);
        text_Bewertung_Stamm = layout.findViewById(R.id.bewertung_stamm);
        text_Bewertung_Krone = layout.findViewById(R.id.bewertung_krone);
        text_Bewertung_Gruppe = layout.findViewById(R.id.bewertung_symptome);
        button_add_art = layout.findViewById(R.id.button_add_art);
        color_wurzel = layout.findViewById(R.id.color_wurzel);
        color_stamm = layout.findViewById(R.id.color_stamm);
        color_krone = layout.findViewById(R.id.color_krone);
        color_gruppe = layout.findViewById(R.id.color_gruppe);
        count_trees = layout.findViewById(R.id.count_trees);
        area_gis = layout.findViewById(R.id.area_gis);
        area = layout.findViewById(R.id.area);
        card_arten = layout.findViewById(R.id.card_arten);
        layout_arten = layout.findViewById(R.id.layout_arten);
        title_kronenform = layout.findViewById(R.id.kronenform);
        card_wurzel = layout.findViewById(R.id.card_wurzel);
        card_stamm = layout.findViewById(R.id.card_stamm);
        card_krone = layout.findViewById(R.id.card_krone);
        card_symtpome = layout.findViewById(R.id.card_symptome);

        // Titles first, then content, then the permission checks on the bound views; because
        // onResume also calls setTextSymptome, the first display fills the views twice.
        setTitle();
        setTextSymptome();
        checkPermission();

        return layout;
    }

    private void setTitle() {

        // Labels come from the configured field aliases in ControlFelder.
        ControlFelder cf = ControlFelder.getInstance();

        title_count_trees.setText(cf.getAlias(FieldNames.baum_anzahl));
        title_area_gis.setText(cf.getAlias(FieldNames.area_gis));
        title_area.setText(cf.getAlias(FieldNames.area));
    }

    public void setTextSymptome() {
        // Rating values of the symptom rating code table; each color dot is chosen by matching a
        // card's rating against this list in CUtil.getColorForValue.
        List<String> patterns = CodeTables.getInstance().getAllStringValues(FieldNames.bew_sympt);

        try {

            // Without a selected graphic nothing is changed, the views keep their previous text
            // and setRequiredFields is skipped.
            if (CSelectedBaum.getInstance().getGraphic() != null) {

                // Single tree: the three part cards are shown and the species and group symptom
                // cards, which only apply to groups, are hidden.
                if (CSelectedBaum.getInstance().isEinzelbaum()) {
                    card_wurzel.setVisibility(View.VISIBLE);
                    card_stamm.setVisibility(View.VISIBLE);
                    card_krone.setVisibility(View.VISIBLE);
                    card_arten.setVisibility(View.GONE);
                    card_symtpome.setVisibility(View.GONE);

                    // Each part card opens the symptom check for its own field, so one fragment
                    // type edits root, trunk or crown depending on the FieldNames passed.
                    card_wurzel.setOnClickListener(UIEvents.addOnClickListener(v -> mCallback.prepareSymptomeCheckFragment(FieldNames.sympt_wurzel)));
                    card_stamm.setOnClickListener(UIEvents.addOnClickListener(v -> mCallback.prepareSymptomeCheckFragment(FieldNames.sympt_stamm)));
                    card_krone.setOnClickListener(UIEvents.addOnClickListener(v -> mCallback.prepareSymptomeCheckFragment(FieldNames.sympt_krone)));

                    StringBuilder textWurzel = new StringBuilder();
                    StringBuilder textStamm = new StringBuilder();
                    StringBuilder textKrone = new StringBuilder();

                    List<String> symptome_wurzel = CSelectedBaum.getInstance().getListe_Symptome_Wurzel();

                    // Joins entries with a newline between them but none after the last, so three
                    // entries give exactly three lines; an empty list gives an empty string.
                    for (int i = 0; i < symptome_wurzel.size(); i++) {
                        textWurzel.append(symptome_wurzel.get(i));
                        if (i != symptome_wurzel.size() - 1)
                            textWurzel.append("\n");
                    }
                    String bew_wurzel = CSelectedBaum.getInstance().getBewertung_Wurzel();
                    // The dot color follows the rating value, so an empty or unknown rating is
                    // also passed through getColorForValue.
                    UIEvents.setBackgroundColorDot(color_wurzel, CUtil.getColorForValue(FieldNames.bew_sympt, patterns, bew_wurzel, true));

                    List<String> symptome_stamm = CSelectedBaum.getInstance().getListe_Symptome_Stamm();
                    for (int i = 0; i < symptome_stamm.size(); i++) {
                        textStamm.append(symptome_stamm.get(i));
                        if (i != symptome_stamm.size() - 1)
                            textStamm.append("\n");
                    }
                    String bew_stamm = CSelectedBaum.getInstance().getBewertung_Stamm();
                    UIEvents.setBackgroundColorDot(color_stamm, CUtil.getColorForValue(FieldNames.bew_sympt, patterns, bew_stamm, true));


                    List<String> symptome_krone = CSelectedBaum.getInstance().getListe_Symptome_Krone();
                    for (int i = 0; i < symptome_krone.size(); i++) {
                        textKrone.append(symptome_krone.get(i));
                        if (i != symptome_krone.size() - 1)
                            textKrone.append("\n");
                    }
                    String k_form = CSelectedBaum.getInstance().getKronenform();
                    String bew_krone = CSelectedBaum.getInstance().getBewertung_Krone();
                    UIEvents.setBackgroundColorDot(color_krone, CUtil.getColorForValue(FieldNames.bew_sympt, patterns, bew_krone, true));


                    // All texts are written only after the three lists are built, and before
                    // setRequiredFields reads them back from these views.
                    text_Wurzel.setText(textWurzel.toString());
                    text_Bewertung_Wurzel.setText(bew_wurzel);
                    text_Stamm.setText(textStamm.toString());
                    text_Bewertung_Stamm.setText(bew_stamm);
                    title_kronenform.setText(ControlFelder.getInstance().getAlias(FieldNames.k_form));
                    editText_Kronenform.setText(k_form);
                    text_Krone.setText(textKrone.toString());
                    text_Bewertung_Krone.setText(bew_krone);
                } else /* Gruppe */ {
                    // Group: the part cards are hidden and the species list, count, areas and one
                    // group symptom card are shown instead.
                    card_wurzel.setVisibility(View.GONE);
                    card_stamm.setVisibility(View.GONE);
                    card_krone.setVisibility(View.GONE);
                    card_arten.setVisibility(View.VISIBLE);
                    card_symtpome.setVisibility(View.VISIBLE);

                    setTextViewArten();

                    // The integer count and the GIS area, formatted with two decimals, go into
                    // plain TextViews.
                    count_trees.setText(CUtil.getStringRepresentationOfInt(CSelectedBaum.getInstance().getBaum_Anzahl()));
                    area_gis.setText(CUtil.formatNumberWithTwoDecimals(CSelectedBaum.getInstance().getArea_gis()));

                    // The same formatted string goes into old_Area and the field, so untouched
                    // text compares equal on focus loss and no update is sent.
                    old_Area = CUtil.formatNumberWithTwoDecimals(CSelectedBaum.getInstance().getArea());
                    area.setText(old_Area);

                    setListeners(area, FieldNames.area);

                    // Tapping the count opens the species search with no preset species, the same
                    // call the add button makes.
                    count_trees.setOnClickListener(UIEvents.addOnClickListener(v -> mCallback.prepareSearchBaumartFragment(FieldNames.arten, "", null, 0)));
                    card_symtpome.setOnClickListener(UIEvents.addOnClickListener(v -> mCallback.prepareSymptomeCheckFragment(FieldNames.sympt_gruppe)));

                    StringBuilder textSymptom = new StringBuilder();
                    List<String> symptome_gruppe = CSelectedBaum.getInstance().getListe_Symptome_Gruppe();

                    for (int i = 0; i < symptome_gruppe.size(); i++) {
                        textSymptom.append(symptome_gruppe.get(i));
                        if (i != symptome_gruppe.size() - 1)
                            textSymptom.append("\n");
                    }
                    text_Symptome.setText(textSymptom.toString());

                    button_add_art.setOnClickListener(UIEvents.addOnClickListener(v -> mCallback.prepareSearchBaumartFragment(FieldNames.arten, "", null, 0)));

                    // The group rating gets its text and color dot the same way as the single-tree
                    // parts.
                    String bew_gruppe = CSelectedBaum.getInstance().getBewertung_Gruppe();
                    text_Bewertung_Gruppe.setText(bew_gruppe);
                    UIEvents.setBackgroundColorDot(color_gruppe, CUtil.getColorForValue(FieldNames.bew_sympt, patterns, bew_gruppe, true));

                }

                // Runs after either branch has filled the views, since it judges emptiness from
                // the view text, not from CSelectedBaum.
                setRequiredFields();
            }
        } catch (Exception e) {
            // A failure is only logged; views set before it keep their new values and the rest
            // keep their old ones.
            ExceptionController.logException(e);
        }

    }

    private void setTextViewArten() {
        try {
            // Existing rows are removed first so repeated calls from setTextSymptome do not add
            // duplicate rows.
            layout_arten.removeAllViewsInLayout();
            List<Art> listeArten = CSelectedBaum.getInstance().getListe_Arten();

            // Sorts the returned list in place, higher count first and equal counts by Art_b
            // ascending; for example Acer 3, Tilia 5, Abies 3 becomes Tilia 5, Abies 3, Acer 3.
            Collections.sort(listeArten, (Art a1, Art a2) -> {
                // Nach Anzahl absteigend, bei gleicher Anzahl nach Art_b
                if (a1.getAnzahl() == a2.getAnzahl()) {
                    return a1.getArt_b().compareTo(a2.getArt_b());
                }
                if (a1.getAnzahl() > a2.getAnzahl()) {
                    return -1;
                } else {
                    return 1;
                }
            });

            for (int i = 0; i < listeArten.size(); i++) {
                final Art art = listeArten.get(i);
                // Stores each species' position in the sorted order, which is also the order of
                // its row on screen.
                art.setIndex(i); // Index in Liste sichern

                View listItem = LayoutInflater.from(CContext.getContext()).inflate(R.layout.item_art, null);
                // A row tap opens the species search preset with this species' name, object and
                // count, unlike the add button, which passes an empty name, null and 0.
                listItem.setOnClickListener(UIEvents.addOnClickListener(v -> {
                    String singleton_art = art.getArt_b();
                    mCallback.prepareSearchBaumartFragment(FieldNames.arten, singleton_art, art, art.getAnzahl());
                }));

                TextView anzahl = listItem.findViewById(R.id.art_anzahl);
                TextView art_b = listItem.findViewById(R.id.art_b);
                TextView art_d = listItem.findViewById(R.id.art_d);
                TextView anteil = listItem.findViewById(R.id.art_anteil);

                anzahl.setText(String.valueOf(art.getAnzahl()));
                art_b.setText(art.getArt_b());
                art_d.setText(art.getArt_d());
                // The share text is computed by CSelectedBaum from this species' count.
                anteil.setText(CSelectedBaum.getInstance().getAnteilArt(art.getAnzahl()));

                layout_arten.addView(listItem);
            }
            // An empty species list hides the container instead of leaving an empty area.
            if (listeArten.size() == 0) {
                layout_arten.setVisibility(View.GONE);
            } else {
                layout_arten.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }


    /**
     * Passes the three group fields to UIEvents.checkView; called once from onCreateView after all
     * views are bound.
     */
    private void checkPermission() {
        UIEvents.checkView(count_trees);
        UIEvents.checkView(area_gis);
        UIEvents.checkView(area);
    }

    /**
     * For each field ControlFelder marks as required, passes whether its view is currently empty
     * to UIEvents.setRequiredView; fields not required are left untouched.
     */
    private void setRequiredFields() {
        if (CSelectedBaum.getInstance().isEinzelbaum()) {
            if (ControlFelder.getInstance().isRequiredField(FieldNames.bew_wurzel))
                UIEvents.setRequiredView(text_Bewertung_Wurzel, text_Bewertung_Wurzel.getText().toString().isEmpty());

            if (ControlFelder.getInstance().isRequiredField(FieldNames.bew_stamm))
                UIEvents.setRequiredView(text_Bewertung_Stamm, text_Bewertung_Stamm.getText().toString().isEmpty());

            if (ControlFelder.getInstance().isRequiredField(FieldNames.bew_krone))
                UIEvents.setRequiredView(text_Bewertung_Krone, text_Bewertung_Krone.getText().toString().isEmpty());

            // Crown form is judged by the text in editText_Kronenform, which setTextSymptome
            // filled from CSelectedBaum.
            if (ControlFelder.getInstance().isRequiredField(FieldNames.k_form))
                UIEvents.setRequiredView(editText_Kronenform, editText_Kronenform.getText().toString().isEmpty());

        } else {
            /** NICHT EINZELBÄUME **/
            if (ControlFelder.getInstance().isRequiredField(FieldNames.baum_anzahl))
                UIEvents.setRequiredView(count_trees, count_trees.getText().toString().isEmpty());

            // The area check uses the user's current text, so clearing the field and leaving it
            // flags it again through the focus listener.
            if (ControlFelder.getInstance().isRequiredField(FieldNames.area))
                UIEvents.setRequiredView(area, area.getText().toString().isEmpty());

            if (ControlFelder.getInstance().isRequiredField(FieldNames.bew_gruppe))
                UIEvents.setRequiredView(text_Bewertung_Gruppe, text_Bewertung_Gruppe.getText().toString().isEmpty());
        }
    }

    /**
     * Wires an editable field: Enter and editor actions close the keyboard, input goes through
     * UIEvents.getInputFilter(255), and leaving the field sends a changed value under fieldName.
     */
    private void setListeners(EditText editText, FieldNames fieldName) {

        editText.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {

            // Returns true for both the down and up event of Enter, consuming them; all other keys
            // pass on to the field.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                UIEvents.closeKeyboard(editText);
                return true;
            }
            return false;
        });

        editText.setFilters(UIEvents.getInputFilter(255));

        // Returns true for every editor action, so default action handling is skipped once the
        // keyboard is closed.
        editText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            UIEvents.closeKeyboard(editText);
            return true;
        });


        editText.setOnFocusChangeListener((View view, boolean focus) -> {
            if (!focus) { //beim verlassen des Feldes

                String neu_Area = editText.getText().toString();
                // Only text that differs from old_Area is sent; old_Area itself is not changed
                // here, so it is refreshed only when setTextSymptome runs again.
                if (!neu_Area.equals(old_Area)) {

                    // The required marking is refreshed from the new text before the value is
                    // handed to the host.
                    setRequiredFields();
                    mCallback.updateValue(fieldName, neu_Area);
                }

            }
        });

    }
}
