/*
 * Lets the user pick a tree species from a searchable list, shown in either the art_b or the art_d
 * form by a radio switch. For the arten and arten_m field names it also asks for a count. onCreate
 * reads the arguments, converts the incoming value to the form the current list shows and fills
 * allValues. onCreateView then builds the adapter through setTable and wires up the list, radio
 * group, search box, number picker and buttons. The global CProperties.SELECTED_ART decides which
 * form is shown, and setSelectedValue reads it when converting a picked row. A plain pick goes to
 * the MainActivity callback at once, while arten and arten_m wait for the save button.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.adapter.ListViewAdapter;
import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.CProperties;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.item.Art;
import com.evnoren.arbokatapp.model.tables.CodeTables;

import java.util.ArrayList;
import java.util.List;

public class BaumartFragment extends Fragment {
    /**
     * Set in onAttach. It receives onItemSelected, saveArtFlaeche, addMassnahmeArten and
     * deleteArtFlaeche.
     */
    private FragmentListenersMA mCallback;
    private ListView searchListView;
    private FieldNames fieldName;
    /**
     * The current pick. setTable uses it to mark and scroll to its row, and setSelectedValue
     * leaves it empty when the clicked row holds no item.
     */
    private String selected_value;
    /**
     * Final list that setAllValues refills in place; every setTable call wraps it in a new
     * adapter.
     */
    private final List<String> allValues = new ArrayList<>();
    /**
     * Count passed in the arguments. getInt yields 0 when none was given, and the picker then
     * starts at 1.
     */
    private int anzahl;
    private Art art;
    private ListViewAdapter listViewAdapter;
    /**
     * Passed unchanged to saveArtFlaeche so the activity can tell a new species entry from an
     * edit.
     */
    private boolean  isNew=false;
    private NumberPicker numberPicker_anzahl;
    /**
     * Last search text, kept so it can be applied again after the radio switch replaces the
     * adapter with an unfiltered one.
     */
    private String filtered_word;
    /**
     * Stored in a field because setTable hands it to each new adapter.
     */
    private Button btn_save;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast is to MainActivity, not to the interface, so any other host fails here even
            // if it implements FragmentListenersMA.
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fieldName= (FieldNames) getArguments().get("field_name");
            selected_value = getArguments().getString("value");
            anzahl=getArguments().getInt("anzahl");
            isNew=getArguments().getBoolean("isNew");
            // When the art_d list is showing, the value is converted with getOtherArtOf(art_b,
            // ...) so that setTable can find its row in that list.
            if (CProperties.SELECTED_ART == FieldNames.art_d)
                selected_value=CodeTables.getInstance().getOtherArtOf(FieldNames.art_b,selected_value);

            Gson gson= new Gson();
            // With no "art" argument Gson yields null. An Art is then built from the given value
            // as it came in, its other name and the count.
            art= gson.fromJson(getArguments().getString("art"), Art.class);
            if (art==null&&!TextUtils.isEmpty(getArguments().getString("value")))
                art= new Art(getArguments().getString("value"),CodeTables.getInstance().getOtherArtOf(FieldNames.art_b,getArguments().getString("value")),anzahl);
        }
        // The argument is the form being shown, not fieldName. Inside setAllValues the parameter
        // decides the arten branch, while the field decides the arten_m branch.
        setAllValues(CProperties.SELECTED_ART);
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.auswahl_search_baumarten, null);
        // Any exception while wiring the view is logged, and the partly set-up view is still
        // returned.
        try{
            TextView header=view.findViewById(R.id.header_txt);

            searchListView = view.findViewById(R.id.list_view_search);
            Button button_Delete=view.findViewById(R.id.button_delete);
            btn_save=view.findViewById(R.id.button_speichern);
            searchListView.setOnItemClickListener((parent, view1, position, id) -> {
                // Runs first, so both branches below and the art fallback work with the converted
                // pick.
                setSelectedValue(position);
                // For these two field names a click only marks the row, enables save and disables
                // delete. Every other field name reports the pick to the activity right away.
                if (fieldName==FieldNames.arten||fieldName==FieldNames.arten_m) {
                    UIEvents.setButtonEnabled(btn_save, true);
                    UIEvents.setButtonEnabled(button_Delete,false);
                    listViewAdapter.setSelectedItem(position);
                    listViewAdapter.notifyDataSetChanged();
                    // For arten_m the list comes from the selected tree's own species, which is
                    // looked up by the picked name, as a search may hide rows. The picker is then
                    // capped at that species' count.
                    if (fieldName==FieldNames.arten_m&&numberPicker_anzahl!=null&&CSelectedBaum.getInstance().getListe_Arten().size()>0) {
                        int index=CSelectedBaum.getInstance().getListe_Arten().indexOf(new Art(selected_value));
                        if (index>=0){
                            int anz = CSelectedBaum.getInstance().getListe_Arten().get(index).getAnzahl();
                            numberPicker_anzahl.setMaxValue(anz);
                            numberPicker_anzahl.setValue(anz);
                        }

                    }
                }
                else
                    mCallback.onItemSelected(fieldName,selected_value);

                // An Art is created only once, from the first pick, when none came in the
                // arguments. Later picks leave it alone, and the save handler updates its name and
                // count.
                if (art==null)
                    art= new Art(selected_value,CodeTables.getInstance().getOtherArtOf(FieldNames.art_b,selected_value),anzahl);

            } );


            RadioGroup radioGroup= view.findViewById(R.id.radio_group);

            if (CProperties.SELECTED_ART==FieldNames.art_b)
                radioGroup.check(R.id.radio_art_b);
            else
                radioGroup.check(R.id.radio_art_d);

            // The list is refilled first because updateSelectedValue checks the new allValues. The
            // global is switched last, and setTable then rebuilds the adapter and looks up the
            // converted value.
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                boolean isChecked = ((RadioButton) group.findViewById(checkedId)).isChecked();
                switch (checkedId) {
                    case R.id.radio_art_b:
                        if (isChecked){
                            setAllValues(FieldNames.art_b);
                            updateSelectedValue(FieldNames.art_b);
                            CProperties.SELECTED_ART=FieldNames.art_b;
                        }

                        break;
                    case R.id.radio_art_d:
                        if (isChecked){
                            setAllValues(FieldNames.art_d);
                            updateSelectedValue(FieldNames.art_d);
                            CProperties.SELECTED_ART=FieldNames.art_d;
                        }
                        break;
                }
                setTable();
                // The new adapter is unfiltered, so the stored search text is applied to it again.
                if (filtered_word!=null)
                    listViewAdapter.getFilter().filter(filtered_word);
            });

            setTable();

            header.setText(RP.string(R.string.title_baumart));

            EditText inputSearch = view.findViewById(R.id.inputSearch);
            inputSearch.setHint(RP.string(R.string.baumart_suchen));

            UIEvents.setOnKeyListener(inputSearch);

            inputSearch.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Each keystroke filters the current adapter and keeps the text for later
                // rebuilds.
                public void onTextChanged(CharSequence cs, int start, int before, int count) {
                    filtered_word = cs.toString();
                    listViewAdapter.getFilter().filter(filtered_word);
                }
            });

            // The count card and the button row are shown only for arten and arten_m; other field
            // names finish on the row click.
            if (fieldName==FieldNames.arten||fieldName==FieldNames.arten_m){
                view.findViewById(R.id.card_anzahl).setVisibility(View.VISIBLE);
                view.findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);
                numberPicker_anzahl = view.findViewById(R.id.numberpicker_anzahl);
                // The default range is 1 to 9999, narrowed below for arten_m.
                numberPicker_anzahl.setMaxValue(9999);
                numberPicker_anzahl.setMinValue(1);
                // For arten_m the count may not exceed the tree's total. When editing a species the
                // tree still has it may not exceed that species' own count, which is found by
                // indexOf(art) in the tree's list.
                if (fieldName==FieldNames.arten_m){
                    // Example: with no selected value and a tree total of 5, the range becomes
                    // 1..5. When editing with anzahl 3 a species the tree lists with count 2, the
                    // maximum is 2, found by indexOf(art).
                    numberPicker_anzahl.setMaxValue(TextUtils.isEmpty(selected_value)?CSelectedBaum.getInstance().getBaum_Anzahl():(anzahl!=0&&CSelectedBaum.getInstance().getListe_Arten().contains(art)?CSelectedBaum.getInstance().getListe_Arten().get(CSelectedBaum.getInstance().getListe_Arten().indexOf(art)).getAnzahl():CSelectedBaum.getInstance().getBaum_Anzahl()));
                }

                numberPicker_anzahl.setOnValueChangedListener((picker, oldVal, newVal) -> {
                            UIEvents.setButtonEnabled(btn_save, true);
                            UIEvents.setButtonEnabled(button_Delete,false);
                        });
               // A count of 0 means none was passed, so the picker starts at its minimum of 1.
               if (anzahl==0)
                numberPicker_anzahl.setValue(1);
               else numberPicker_anzahl.setValue(anzahl);

                // Delete is wired only when an Art exists at this point; otherwise the button is
                // hidden.
                if (art!=null) {
                    button_Delete.setOnClickListener(v -> mCallback.deleteArtFlaeche(art));
                }

                else button_Delete.setVisibility(View.GONE);

                btn_save.setOnClickListener(v -> {
                    // Reads the adapter's marked position again, so the saved name is the
                    // highlighted row, converted by setSelectedValue.
                    setSelectedValue(listViewAdapter.getSelectedItem());
                    // This local shadows the field, so the field keeps the count that came in.
                    int anzahl=numberPicker_anzahl.getValue();
                    // arten updates or creates the Art and saves it with isNew. Every other field
                    // name here (arten_m) sends only the name and count to addMassnahmeArten.
                    if (fieldName== FieldNames.arten){
                        if (art==null)
                            art= new Art(selected_value,CodeTables.getInstance().getOtherArtOf(FieldNames.art_b,selected_value),anzahl);
                        else {
                            art.setArt_b(selected_value);
                            art.setAnzahl(anzahl);
                        }
                        mCallback.saveArtFlaeche(art,isNew);
                    }
                    else mCallback.addMassnahmeArten(selected_value,anzahl);
                });
                // Save starts disabled and is enabled by a row click or a picker change.
                UIEvents.setButtonEnabled(btn_save, false);
            }

        }
        catch (Exception e) {
            ExceptionController.logException(e);
        }
        return view;
    }

    /**
     * Builds a new adapter on each call, marks the row matching selected_value and scrolls to it.
     * It must run after searchListView and btn_save are set.
     */
    private void setTable() {
        listViewAdapter = new ListViewAdapter(getContext(), allValues,R.color.white,btn_save);

        searchListView.setAdapter(listViewAdapter);
        int idx=listViewAdapter.getPosition(selected_value);
        listViewAdapter.setSelectedItem(idx);
        searchListView.setSelection(idx);
    }

    /**
     * Reads from the list's current adapter, so the position refers to the row as shown after
     * filtering. The value is reset first, so a null item leaves an empty pick.
     */
    private void setSelectedValue(int position) {
        selected_value="";
        if (searchListView.getAdapter().getItem(position)!=null) {
            selected_value = searchListView.getAdapter().getItem(position).toString();
            if (CProperties.SELECTED_ART == FieldNames.art_d)
                selected_value=CodeTables.getInstance().getOtherArtOf(FieldNames.art_d,selected_value);
        }
            }

    /**
     * The arten case lists code-table values for the shown form. For arten_m it lists the selected
     * tree's species in the form passed in. Any other field name lists the code-table values for
     * the parameter itself.
     */
    private void setAllValues(FieldNames fieldName){
        allValues.clear();

        if (fieldName==FieldNames.arten) {
            allValues.addAll(CodeTables.getInstance().getAllStringValuesForAuswahlList(CProperties.SELECTED_ART));
        }
        else if (this.fieldName==FieldNames.arten_m){
            if (fieldName==FieldNames.art_d)
                allValues.addAll( CSelectedBaum.getInstance().getListe_ArtenDeutsch_String());
            else
                allValues.addAll( CSelectedBaum.getInstance().getListe_ArtenBotanisch_String());
        }
            else
        allValues.addAll(CodeTables.getInstance().getAllStringValuesForAuswahlList(fieldName));
    }

    /**
     * Converts selected_value into the form used by the list named by name. A row picked in the
     * art_d list has already been converted to art_b, so it is kept when the art_b list is shown.
     */
    private void updateSelectedValue(FieldNames name){
        // Switching to art_d always converts. Switching to art_b converts only when the value is
        // missing from the refilled list, which is why setAllValues must run first.
        if (name == FieldNames.art_d)
            selected_value=CodeTables.getInstance().getOtherArtOf(FieldNames.art_b,selected_value);
        else if (!allValues.contains(selected_value))
            selected_value=CodeTables.getInstance().getOtherArtOf(FieldNames.art_d,selected_value);
    }
}
