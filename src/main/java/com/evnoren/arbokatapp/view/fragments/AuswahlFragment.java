/*
 * Shows a single-choice list of code values for one field and reports the tapped entry to the host
 * through onItemSelected. onCreate picks the source list from CodeTables. When an id argument is
 * present it uses a relation, otherwise it goes by the field, and several fields share or override
 * their lists. onCreateView removes measures the selected single tree already has, builds the
 * adapter, preselects the passed value and wires the click.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.adapter.ListViewAdapter;
import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.item.MassnahmenItem;
import com.evnoren.arbokatapp.model.tables.CodeTables;
import com.evnoren.arbokatapp.model.tables.ControlFelder;

import java.util.ArrayList;
import java.util.List;

public class AuswahlFragment extends Fragment {

    private FragmentListenersMA mCallback;
    private FieldNames fieldName;
    private String value;
    /**
     * -1 means no id argument; any other value selects the relation-based list.
     */
    private int id = -1;
    private List<String> allValues;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mCallback = (FragmentListenersMA) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are required: without them fieldName stays null and the field switch below
        // throws NullPointerException.
        if (getArguments() != null) {
            fieldName = (FieldNames) getArguments().get("field_name");
            value = getArguments().getString("value");
            if (getArguments().containsKey("id")) {
                this.id = getArguments().getInt("id");
            }
        }

        if (this.id != -1) {
            String relation;
            // Radio ids map to relation names; every id other than the group and surroundings ids
            // falls back to Baum.
            switch (this.id) {
                case R.id.radio_gruppe:
                    relation = "Gruppe";
                    break;
                case R.id.radio_umfeld:
                    relation = "Umfeld";
                    break;
                default:
                    relation = "Baum";
                    break;
            }
            allValues = CodeTables.getInstance().getAllStringValuesRelation(fieldName, relation);

        } else {
            switch (fieldName) {
                // The three assessment fields share one list drawn from bew_sympt instead of their
                // own.
                case bew_krone:
                case bew_stamm:
                case bew_wurzel:
                    allValues = CodeTables.getInstance().getAllStringValuesForAuswahlList(FieldNames.bew_sympt);
                    break;
                case dringlichkeit:
                    // Uses getAllStringValues rather than the selection-list lookup used by the
                    // default branch.
                    allValues = CodeTables.getInstance().getAllStringValues(fieldName);
                    break;
                case baum_kategorie:
                    // The category offers a single choice, Baumgruppe.
                    allValues = new ArrayList<>();
                    allValues.add(CSelectedBaum.Category.Baumgruppe.toString());
                    break;
                case alg01:
                case alg02:
                case alg03:
                case alg04:
                case alg05:
                case alg06:
                case alg07:
                case alg08:
                case alg09:
                    // Fields alg01 to alg09 use the dedicated Alg lookup.
                    allValues = CodeTables.getInstance().getAllStringValuesForAuswahlListAlg(fieldName);
                    break;
                default:
                    allValues = CodeTables.getInstance().getAllStringValuesForAuswahlList(fieldName);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.auswahl, container, false);
        try {
            ListView lv = view.findViewById(R.id.list_view_auswahl);
            TextView header = view.findViewById(R.id.header_txt);
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            //check for Massnahme
            if(fieldName == FieldNames.massnahme && CSelectedBaum.getInstance().isEinzelbaum()) {
                List<MassnahmenItem> liste = CSelectedBaum.getInstance().getListe_Massnahmen();

                // With one entry or none the list is left unfiltered, so a lone value stays
                // selectable even if the tree already has that measure.
                if (allValues.size() > 1) {
                    List<String> list = new ArrayList<>();
                    for (MassnahmenItem item : liste) {
                        list.add(item.getMassnahme());
                    }
                    // removeAll edits allValues in place and drops every matching occurrence, so
                    // the adapter and the click handler both see the filtered list.
                    allValues.removeAll(list);
                }
            }

            final ListViewAdapter adapter = new ListViewAdapter(getContext(), allValues, R.color.white, null);
            // The position is looked up after filtering, so it refers to the same list the adapter
            // shows.
            int pos = adapter.getPosition(value);
            adapter.setSelectedItem(pos);
            lv.setAdapter(adapter);
            lv.setSelection(pos);
            header.setText(ControlFelder.getInstance().getAlias(fieldName));

            lv.setOnItemClickListener((parent, itemView, position, rowId) -> {
                adapter.setSelectedItem(position);
                // position indexes the same list the adapter was built from, so it selects the
                // clicked string.
                mCallback.onItemSelected(fieldName, allValues.get(position));
            });
        } catch (Exception ex) {
            ExceptionController.logException(ex);
        }
        return view;
    }
}
