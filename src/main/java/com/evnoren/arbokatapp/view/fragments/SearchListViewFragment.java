/*
 * Lets the user pick one value for a field from its code-table list, with a search box that
 * narrows the list while typing. onCreate reads the field and current value from the arguments and
 * loads the choices from CodeTables. onCreateView builds a ListViewAdapter over them, highlights
 * and scrolls to the current value, and forwards a tapped entry to the host through
 * mCallback.onItemSelected.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.adapter.ListViewAdapter;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.tables.CodeTables;
import com.evnoren.arbokatapp.model.tables.ControlFelder;

import java.util.List;

public class SearchListViewFragment extends Fragment {

    /**
     * Kept as a field so the text watcher filters the same adapter the list shows.
     */
    private ListViewAdapter listViewAdapter;
    //Parent View
    private FragmentListenersMA mCallback;
    private List<String> allValues;
    private FieldNames fieldName;
    private String value;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Make sure that container activity implement the callback interface
        try {
            // The cast is to MainActivity, so any other host context is rethrown as a
            // ClassCastException with a descriptive message.
            mCallback = (MainActivity) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read under the keys field_name, holding a FieldNames, and value; without
        // arguments both stay null and the list is loaded for a null field.
        if (getArguments() != null) {
            fieldName = (FieldNames) getArguments().get("field_name");
            value = getArguments().getString("value");

        }

        allValues = CodeTables.getInstance().getAllStringValuesForAuswahlList(fieldName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.auswahl_search, null);

        TextView header_txt = layout.findViewById(R.id.header_txt);
        ListView listView = layout.findViewById(R.id.list_view_search);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The item comes from the list's adapter, so after filtering the position refers to
            // the filtered entries rather than to allValues.
            String item = ((ListView) parent).getAdapter().getItem(position).toString();
            /** MainActivity **/
            mCallback.onItemSelected(fieldName, item);
        });

        EditText inputSearch = layout.findViewById(R.id.inputSearch);
        inputSearch.setHint(ControlFelder.getInstance().getAlias(fieldName) + " " + RP.string(R.string.suchen));
        UIEvents.setOnKeyListener(inputSearch);

        listViewAdapter = new ListViewAdapter(getContext(), allValues, R.color.white, null);
        // The current value's position in the full list is highlighted through setSelectedItem and
        // then scrolled to with setSelection after the adapter is set.
        int index = listViewAdapter.getPosition(value);
        listViewAdapter.setSelectedItem(index);

        listView.setAdapter(listViewAdapter);

        listView.setSelection(index);

        header_txt.setText(ControlFelder.getInstance().getAlias(fieldName));

        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each change re-runs the adapter filter with the whole current text, not just the
            // typed characters.
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // When user changed the Text
                listViewAdapter.getFilter().filter(cs);

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return layout;
    }


}
