/*
 * Edits the symptoms of one part of the selected tree, chosen by the field_name argument
 * (sympt_wurzel, sympt_stamm, sympt_krone or sympt_gruppe). onCreate builds the candidate symptoms
 * from the code table. onCreateView merges in the symptoms already stored in CSelectedBaum,
 * renders one checkbox row per symptom, and adds a rating radio group plus, for sympt_krone only,
 * a crown-form radio group. The listeners write the choices into checkBoxListItems and the two
 * selected-value fields and enable the save button. Saving passes the checked names and the
 * ratings to the host's updateSymptome.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.SymptomeList;
import com.evnoren.arbokatapp.model.item.CheckBoxListItem;
import com.evnoren.arbokatapp.model.tables.CodeTables;
import com.evnoren.arbokatapp.model.tables.ControlFelder;

import java.util.ArrayList;
import java.util.List;

public class AuswahlSymptomeFragment extends Fragment {

    private FragmentListenersMA mCallback;
    /**
     * Candidate symptom names; starts as the code-table values and grows with saved values that
     * the code table lacks.
     */
    private SymptomeList allValues;
    private FieldNames fieldName;
    /**
     * One entry per row in layout_symptome; the save button reads these checked flags, not the
     * CheckBox widgets.
     */
    private List<CheckBoxListItem> checkBoxListItems;

    /**
     * Empty until a rating is loaded or picked; while empty, the rating title is marked as
     * required if a rating field is required.
     */
    private String selectedRadioValue_Bew = "";
    private String selectedRadioValue_K = "";

    private LinearLayout layout_symptome;
    /**
     * Assigned only after setList has run, which works because the row listeners read this field
     * when tapped, not when created.
     */
    private Button button_Speichern;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Read with the untyped get and cast back to FieldNames.
            fieldName = (FieldNames) getArguments().get("field_name");
        }

        // Depends on fieldName from the arguments, so field_name must be set before the fragment
        // is created.
        allValues = new SymptomeList(CodeTables.getInstance().getAllStringValues(fieldName));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.auswahl_symptome, null);

        TextView header_txt = view.findViewById(R.id.header_txt);
        // The header shows the alias from ControlFelder, not the raw field name.
        header_txt.setText(ControlFelder.getInstance().getAlias(fieldName));

        final TextView title_bewertung = view.findViewById(R.id.title_bewertung);
        final TextView title_k_form = view.findViewById(R.id.title_kronenform);

        final ScrollView scrollView = view.findViewById(R.id.scrollview);

        try {
            layout_symptome = view.findViewById(R.id.layout_symptome);
            List<String> liste_Symptome;

            // The four cases differ only in which saved symptom list and rating they read from
            // CSelectedBaum. Saved values are merged in before the rows are built so that each one
            // gets a checked row.
            switch (fieldName) {
                case sympt_wurzel:
                    liste_Symptome = CSelectedBaum.getInstance().getListe_Symptome_Wurzel();
                    addSavedValueListToSelectionList(liste_Symptome);
                    checkBoxListItems = new ArrayList<>();
                    for (String item : allValues) {
                        // Example: a saved list [Riss] with code values [Pilz, Totholz] yields
                        // three rows, with only Riss checked.
                        checkBoxListItems.add(new CheckBoxListItem(item, getCheckedStatus(item, liste_Symptome)));
                    }
                    selectedRadioValue_Bew = CSelectedBaum.getInstance().getBewertung_Wurzel();
                    break;
                case sympt_stamm:
                    liste_Symptome = CSelectedBaum.getInstance().getListe_Symptome_Stamm();
                    addSavedValueListToSelectionList(liste_Symptome);
                    checkBoxListItems = new ArrayList<>();
                    for (String item : allValues) {
                        checkBoxListItems.add(new CheckBoxListItem(item, getCheckedStatus(item, liste_Symptome)));
                    }
                    selectedRadioValue_Bew = CSelectedBaum.getInstance().getBewertung_Stamm();
                    break;
                case sympt_krone:
                    liste_Symptome = CSelectedBaum.getInstance().getListe_Symptome_Krone();
                    addSavedValueListToSelectionList(liste_Symptome);
                    checkBoxListItems = new ArrayList<>();
                    for (String item : allValues) {
                        checkBoxListItems.add(new CheckBoxListItem(item, getCheckedStatus(item, liste_Symptome)));
                    }
                    selectedRadioValue_Bew = CSelectedBaum.getInstance().getBewertung_Krone();
                    break;
                case sympt_gruppe:
                    liste_Symptome = CSelectedBaum.getInstance().getListe_Symptome_Gruppe();
                    addSavedValueListToSelectionList(liste_Symptome);
                    checkBoxListItems = new ArrayList<>();
                    for (String item : allValues) {
                        checkBoxListItems.add(new CheckBoxListItem(item, getCheckedStatus(item, liste_Symptome)));
                    }
                    selectedRadioValue_Bew = CSelectedBaum.getInstance().getBewertung_Gruppe();
                    break;
            }

            setList();

            // Auswahl Bewertung
            if (ControlFelder.getInstance().isRequiredField(FieldNames.bew_sympt) ||
                    ControlFelder.getInstance().isRequiredField(FieldNames.bew_stamm) ||
                    ControlFelder.getInstance().isRequiredField(FieldNames.bew_krone)) {
                UIEvents.setRequiredView(title_bewertung, selectedRadioValue_Bew.isEmpty());
            }

            RadioGroup radioGroup = view.findViewById(R.id.radio_group_bewertung);

            List<String> bewertungList = CodeTables.getInstance().getAllStringValues(FieldNames.bew_sympt);

            // Without rating codes no radio buttons are built, and the rating keeps its loaded
            // value.
            if (bewertungList != null) {

                int i = bewertungList.size();
                final RadioButton[] radioButtonBewertung = new RadioButton[i];

                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);

                // Each button's id equals its index, so the listener can map the checked id
                // straight back into the array. setChecked runs before the listener is attached,
                // so the initial choice does not enable saving.
                for (i = 0; i < radioButtonBewertung.length; i++) {
                    radioButtonBewertung[i] = new RadioButton(CContext.getContext());
                    radioButtonBewertung[i].setLayoutParams(params);
                    radioButtonBewertung[i].setText(bewertungList.get(i));
                    radioButtonBewertung[i].setId(i);
                    if (bewertungList.get(i).equals(selectedRadioValue_Bew)) {
                        radioButtonBewertung[i].setChecked(true);
                    }
                    radioGroup.addView(radioButtonBewertung[i]);
                }

                // Reads the group's checked id instead of selectedId; the array lookup relies on
                // the ids set above.
                radioGroup.setOnCheckedChangeListener((radioGroup1, selectedId) -> {

                    RadioButton radioButton = radioButtonBewertung[radioGroup1.getCheckedRadioButtonId()];
                    selectedRadioValue_Bew = radioButton.getText().toString();

                    UIEvents.setButtonEnabled(button_Speichern, true);

                    if (ControlFelder.getInstance().isRequiredField(FieldNames.bew_sympt) ||
                            ControlFelder.getInstance().isRequiredField(FieldNames.bew_stamm) ||
                            ControlFelder.getInstance().isRequiredField(FieldNames.bew_krone)) {
                        UIEvents.setRequiredView(title_bewertung, selectedRadioValue_Bew.isEmpty());
                    }

                });

            }

            // The crown-form card is made visible only for sympt_krone.
            if (fieldName == FieldNames.sympt_krone) {
                CardView cardview_kronenform = view.findViewById(R.id.card_kronenform);
                cardview_kronenform.setVisibility(View.VISIBLE);

                RadioGroup radioGroup_Kronenform = view.findViewById(R.id.radio_group_kronenform);

                List<String> kronenformList = CodeTables.getInstance().getAllStringValues(FieldNames.k_form);

                // For the crown, the stored crown form is loaded as well; its required check works
                // like the rating one but looks only at k_form.
                selectedRadioValue_K = CSelectedBaum.getInstance().getKronenform();

                if (ControlFelder.getInstance().isRequiredField(FieldNames.k_form)) {
                    UIEvents.setRequiredView(title_k_form, selectedRadioValue_K.isEmpty());
                }

                if (kronenformList != null) {

                    int i = kronenformList.size();
                    final RadioButton[] radioButtonKronenform = new RadioButton[i];

                    for (i = 0; i < radioButtonKronenform.length; i++) {
                        radioButtonKronenform[i] = new RadioButton(CContext.getContext());
                        radioButtonKronenform[i].setText(kronenformList.get(i));
                        // The ids follow those of the rating group, so a restored view state
                        // keeps each group's choice apart; the listener subtracts the offset.
                        radioButtonKronenform[i].setId(bewertungList.size() + i);
                        if (kronenformList.get(i).equals(selectedRadioValue_K)) {
                            radioButtonKronenform[i].setChecked(true);
                        }
                        radioGroup_Kronenform.addView(radioButtonKronenform[i]);
                    }

                    radioGroup_Kronenform.setOnCheckedChangeListener((radioGroup2, selectedId) -> {

                        // Example: with three ratings, the crown-form ids are 3, 4, 5 and so on,
                        // so a checked id of 4 maps to index 1.
                        RadioButton radioButtonK = radioButtonKronenform[radioGroup2.getCheckedRadioButtonId() - bewertungList.size()];
                        selectedRadioValue_K = radioButtonK.getText().toString();

                        UIEvents.setButtonEnabled(button_Speichern, true);

                        if (ControlFelder.getInstance().isRequiredField(FieldNames.k_form)) {
                            UIEvents.setRequiredView(title_k_form, selectedRadioValue_K.isEmpty());
                        }

                    });

                }

            }


            // Button Speichern
            button_Speichern = view.findViewById(R.id.button_speichern);

            // Only checked items are sent, in row order; the fourth argument carries the crown
            // form for sympt_krone and is null for the other fields.
            button_Speichern.setOnClickListener((View v) -> {

                List<String> list = new ArrayList<>();
                switch (fieldName) {
                    case sympt_wurzel:
                    case sympt_stamm:
                    case sympt_gruppe:
                        for (CheckBoxListItem item : checkBoxListItems) {
                            if (item.isChecked()) {
                                list.add(item.getName());
                            }
                        }
                        mCallback.updateSymptome(fieldName, list, selectedRadioValue_Bew, null);
                        break;
                    case sympt_krone:
                        for (CheckBoxListItem item : checkBoxListItems) {
                            if (item.isChecked()) {
                                list.add(item.getName());
                            }
                        }
                        mCallback.updateSymptome(fieldName, list, selectedRadioValue_Bew, selectedRadioValue_K);
                        break;
                }

            });

            // Disabled last, after all initial states are set, so only a user change to a row or a
            // radio button enables saving.
            UIEvents.setButtonEnabled(button_Speichern, false);

        } catch (Exception e) {
            ExceptionController.logException(e);
        }

        return view;
    }

    /**
     * Gives every symptom stored on the tree a row even if the code table no longer offers it;
     * values already present are not added twice.
     */
    private void addSavedValueListToSelectionList(List<String> savedValues) {

        for (String item : savedValues) {
            if (!allValues.contains(item)) {
                allValues.add(item);
            }
        }

    }

    /**************************************
     * Prüft, ob der Wert in der Liste enthalten ist (ohne Beachtung der Groß-/Kleinschreibung)
     */
    private boolean getCheckedStatus(String value, List<String> currentList) {

        for (int i = 0; i < currentList.size(); i++) {
            // Example: a saved value riss checks the row Riss.
            if (value.equalsIgnoreCase(currentList.get(i)))
                return true;
        }

        return false;
    }

    /**************************************
     * Füllt die checkBox Liste
     */
    private void setList() {

        try {
            // Clears earlier rows so a repeated call does not stack duplicates.
            layout_symptome.removeAllViewsInLayout();

            for (final CheckBoxListItem item : checkBoxListItems) {
                View view = LayoutInflater.from(CContext.getContext()).inflate(R.layout.checkbox_row, null);

                CheckBox checkBoxSymptome = view.findViewById(R.id.checkBox_symptome);
                TextView textSymptome = view.findViewById(R.id.text_symptome);

                // Tapping anywhere on the row flips the checkbox, which must be child 0 of the row
                // layout. The checkbox's own listener then updates the item.
                view.setOnClickListener(v -> {
                    ViewGroup mainLayout = (ViewGroup) v;
                    CheckBox cBox = (CheckBox) mainLayout.getChildAt(0);
                    cBox.setChecked(!item.isChecked());
                    UIEvents.setButtonEnabled(button_Speichern, true);
                });

                // Horizontal padding in raw pixels, not dp; the inflated row keeps its top and
                // bottom padding.
                int pixelLeft = 15;

                view.setPadding(pixelLeft, view.getPaddingTop(), pixelLeft, view.getPaddingBottom());

                textSymptome.setText(item.getName());
                // Set before the listener below is attached, so restoring the stored state neither
                // enables saving nor rewrites the item.
                checkBoxSymptome.setChecked(item.isChecked());

                checkBoxSymptome.setOnCheckedChangeListener((CompoundButton compoundButton, boolean isChecked) -> {
                    UIEvents.setButtonEnabled(button_Speichern, true);
                    item.setChecked(isChecked);
                });

                layout_symptome.addView(view);
            }
        } catch (Exception e) {
            // Errors while building rows are only printed, and any rows already added stay in
            // place.
            e.printStackTrace();
        }
    }
}
