/*
 * Edits the free-text "sonstiges" value of the tree held by CSelectedBaum, and offers symptom
 * descriptions as checkboxes that can be appended to that text. onCreate keeps the current value
 * as a baseline. onCreateView fills the edit field, enables saving once the text differs from that
 * baseline, and builds one checkbox row per description through setList. The add button appends
 * the checked descriptions and clears the checks. The save button passes the text to the hosting
 * MainActivity through updateValue and then closes the fragment, so nothing is written back until
 * save is pressed.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.item.CheckBoxListItem;
import com.evnoren.arbokatapp.model.tables.CodeTables;
import com.evnoren.arbokatapp.model.tables.ControlFelder;
import com.evnoren.arbokatapp.view.ArbokatEditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment für Sonstiges
 */
public class SonstigesFragment extends Fragment {

    /**
     * Value of the field when the fragment was created; edits are compared against it to decide
     * whether saving is enabled.
     */
    private String old_sonstiges;
    private FragmentListenersMA mCallback;
    /**
     * Assigned only after the text watcher and the add-button listener are set up, but those
     * listeners only use it when fired later, by which time it is set.
     */
    private Button button_Speichern;

    private Button btn_add_symptom_beschreibung;

    private LinearLayout layout_symptome;
    /**
     * Stays null when the selected tree has no symptom descriptions. Otherwise entry i belongs to
     * the i-th row added to layout_symptome, and the add button relies on that to find the
     * matching CheckBox.
     */
    private CheckBoxListItem[] checkBoxListItems;

    public SonstigesFragment() {

    }

    /**
     * The host must be MainActivity. Any other context fails fast with a ClassCastException that
     * names the context.
     */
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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment instance, so the baseline does not follow later changes to the
        // selected tree while the fragment is open.
        old_sonstiges = CSelectedBaum.getInstance().getSonstiges();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.sonstiges_fragment, null);

        TextView header_txt = v.findViewById(R.id.header_txt);
        header_txt.setText(ControlFelder.getInstance().getAlias(FieldNames.sonstiges));

        layout_symptome = v.findViewById(R.id.layout_symptome_beschreibung);
        btn_add_symptom_beschreibung = v.findViewById(R.id.btn_add_symptom_beschreibung);

        try {
            final ArbokatEditText sonstiges = v.findViewById(R.id.sonstiges);
            LinearLayout layout_beschreibung = v.findViewById(R.id.layout_beschreibung);

            // Marks the field as required-and-empty at startup, using the baseline, when the field
            // configuration says it is mandatory.
            if (ControlFelder.getInstance().isRequiredField(FieldNames.sonstiges)) {
                UIEvents.setRequiredView(sonstiges, old_sonstiges.isEmpty());
            }
            // The text is set before the TextWatcher is added, so loading the baseline does not
            // enable the save button.
            sonstiges.setText(old_sonstiges);
            // Limits input to 255 characters, which also bounds the text the add button can build
            // by typing.
            sonstiges.setFilters(UIEvents.getInputFilter(255));
            // Any editor action closes the keyboard. Returning false leaves the action's default
            // handling in place.
            sonstiges.setOnEditorActionListener((v1, actionId, event) -> {
                UIEvents.closeKeyboard(v1);
                return false;
            });
            sonstiges.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The required marker is re-checked on every edit, so clearing a mandatory
                    // field flags it again at once.
                    if (ControlFelder.getInstance().isRequiredField(FieldNames.sonstiges)) {
                        UIEvents.setRequiredView(sonstiges, s.toString().isEmpty());
                    }
                    // Saving is only ever switched on here, never off. Typing and then restoring
                    // the original text leaves the button enabled.
                    if (!s.toString().equals(old_sonstiges)) {
                        UIEvents.setButtonEnabled(button_Speichern, true);
                    }
                }
            });

            List<String> all_symptoms = new ArrayList<>();
            Set<String> set;

            // bei Einzelbaum die Symptome von Wurzel, Stamm und Krone sammeln, sonst die der Gruppe
            if (CSelectedBaum.getInstance().isEinzelbaum()) {
                // The HashSet drops duplicate symptom names, so a symptom listed for both trunk
                // and crown is looked up once. Its iteration order is unspecified, so row order
                // does not follow the source lists.
                set = new HashSet<>(CSelectedBaum.getInstance().getListe_Symptome_Wurzel());
                set.addAll(CSelectedBaum.getInstance().getListe_Symptome_Stamm());
                set.addAll(CSelectedBaum.getInstance().getListe_Symptome_Krone());
            } else {
                set = new HashSet<>(CSelectedBaum.getInstance().getListe_Symptome_Gruppe());
            }

            for (String symptomName : set) {
                // Each symptom can map to several descriptions. The result is a List, so the same
                // description linked to two symptoms appears as two rows.
                all_symptoms.addAll(CodeTables.getInstance().getAllStringValuesRelation(FieldNames.bew_sympt_beschr, symptomName));
            }
            // With no descriptions, no rows are built and the description section stays hidden.
            if (all_symptoms.size() > 0) {
                checkBoxListItems = new CheckBoxListItem[all_symptoms.size()];
                for (int i = 0; i < all_symptoms.size(); i++) {
                    String symptom = all_symptoms.get(i);
                    checkBoxListItems[i] = new CheckBoxListItem(symptom, false);
                }
                this.setList();
                layout_beschreibung.setVisibility(View.VISIBLE);
            }

            // Example: field "Riss" with "Pilz" and "Faulstelle" checked becomes "Riss, Pilz,
            // Faulstelle". With an empty field the result is "Pilz, Faulstelle". The existing text
            // is trimmed first.
            btn_add_symptom_beschreibung.setOnClickListener(view -> {
                StringBuilder stringBuilder = new StringBuilder(sonstiges.getText().toString().trim());
                String original = stringBuilder.toString();
                boolean firstItem = true;
                for (int i = 0; i < checkBoxListItems.length; i++) {
                    CheckBoxListItem checkBoxListItem = checkBoxListItems[i];
                    if (checkBoxListItem.isChecked()) {
                        if (firstItem) {
                            // Only the first appended item needs a separator in front of it, and
                            // only when there was already text.
                            if (!original.isEmpty()) {
                                stringBuilder.append(", ");
                            }
                            stringBuilder.append(checkBoxListItem.getName());
                            firstItem = false;
                        } else {
                            stringBuilder.append(", ");
                            stringBuilder.append(checkBoxListItem.getName());
                        }
                        checkBoxListItem.setChecked(false);
                        // Unchecking the real CheckBox fires its change listener from setList,
                        // which also resets the add button's look once nothing is checked.
                        ViewGroup row = (ViewGroup) layout_symptome.getChildAt(i);
                        CheckBox btnCheckBox = (CheckBox) row.getChildAt(0);
                        btnCheckBox.setChecked(false);
                    }
                }
                // If nothing was checked, the text is left alone and the save state is unchanged.
                if (!stringBuilder.toString().equals(original)) {
                    UIEvents.setButtonEnabled(button_Speichern, true);
                    sonstiges.setText(stringBuilder.toString());
                }
            });

            button_Speichern = v.findViewById(R.id.button_speichern);
            // Sends the raw, untrimmed text of the field and then asks the host to close this
            // fragment.
            button_Speichern.setOnClickListener( v12 -> {
                        mCallback.updateValue(FieldNames.sonstiges, sonstiges.getText().toString());
                        mCallback.closeFragment();
                    }
            );
            // Starts disabled, so the fragment can be left without writing anything unless the
            // text changes.
            UIEvents.setButtonEnabled(button_Speichern, false);

        } catch (Exception e) {
            // Any failure while building the view is only logged, and the partly set up view is
            // still returned.
            ExceptionController.logException(e);
        }
        return v;
    }

    /**
     * Rebuilds all rows from checkBoxListItems in array order, which keeps row i and item i
     * aligned. Each checkbox's state is mirrored into its item by the change listener.
     */
    private void setList() {
        layout_symptome.removeAllViewsInLayout();
        for (int i = 0; i < checkBoxListItems.length; i++) {
            final int index = i;
            CheckBoxListItem item = checkBoxListItems[i];
            LayoutInflater layoutInflater = LayoutInflater.from(CContext.getContext());
            View row = layoutInflater.inflate(R.layout.checkbox_row, null);

            CheckBox btnCheckBox = row.findViewById(R.id.checkBox_symptome);
            TextView text = row.findViewById(R.id.text_symptome);

            // Tapping anywhere on the row flips the checkbox, using the item's stored state; this
            // assumes the CheckBox is the row's first child.
            row.setOnClickListener(view -> {
                CheckBox checkBox = (CheckBox) ((ViewGroup) view).getChildAt(0);
                checkBox.setChecked(!checkBoxListItems[index].isChecked());
            });
            // After each change, all items are scanned. The add button turns red while at least
            // one is checked and returns to its bordered drawable when none are.
            btnCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                checkBoxListItems[index].setChecked(isChecked);
                boolean oneChecked = false;
                for (CheckBoxListItem checkBoxListItem : checkBoxListItems) {
                    if (checkBoxListItem.isChecked()) {
                        oneChecked = true;
                        break;
                    }
                }
                if (oneChecked) {
                    btn_add_symptom_beschreibung.setBackgroundColor(RP.color(R.color.red));
                } else {
                    btn_add_symptom_beschreibung.setBackground(RP.drawable(R.drawable.add_button_border));
                }
            });

            // Sets a horizontal padding of 15 pixels and keeps the inflated vertical padding.
            row.setPadding(15, row.getPaddingTop(), 15, row.getPaddingBottom());
            text.setText(item.getName());
            // The listener is already attached here, but it only fires if this value differs from
            // the checkbox's current state.
            btnCheckBox.setChecked(item.isChecked());
            layout_symptome.addView(row);
        }
    }
}
