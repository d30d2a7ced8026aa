/*
 * Shows a single-choice list of the values passed in the arguments, titled with the field name,
 * and scrolls to the current value. onAttach takes the host as FragmentListenersLA, onCreate reads
 * the arguments, and onCreateView builds the list. A tap hands the tapped position, the field name
 * and the full value array back to the host, which applies the choice.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.adapter.ListViewAdapter;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.listener.FragmentListenersLA;

import java.util.Arrays;

/**
 * Fragment für die Auswahl des Katasters
 */
public class AuswahlKatasterFragment extends Fragment {

    /**
     * Holds the list entries; it stays this one-element array when the fragment gets no arguments.
     */
    private String[] allValues = new String[1];
    private String value;

    private String fieldName;
    private TextView ueberschrift;

    private FragmentListenersLA mCallback;

    /**
     * Fails at attach time if the host cannot receive the selection callback, since every tap is
     * forwarded to it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (FragmentListenersLA) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentListenersLA");
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The keys Field_Name, All_Values and Value must match the ones the caller puts in the
        // bundle; a missing key leaves the field null.
        if (getArguments() != null) {
            fieldName = getArguments().getString("Field_Name");
            allValues = getArguments().getStringArray("All_Values");
            value = getArguments().getString("Value");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_kataster, null);

        try {

            final ListView katasternamenliste = view.findViewById(R.id.list_view_auswahl_kataster);

            ueberschrift = view.findViewById(R.id.ueberschrift_auswahl_login);

            katasternamenliste.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            final ListViewAdapter adapter_katasternamenliste = new ListViewAdapter(getContext(), Arrays.asList(allValues), R.color.white, null);

            // Position of the current value in the adapter, used only to scroll the list so the
            // existing choice is in view.
            int position = adapter_katasternamenliste.getPosition(value);

            katasternamenliste.setAdapter(adapter_katasternamenliste);
            katasternamenliste.setSelection(position);

            // Überschrift Name setzen
            setUeberschrift();

            // Click Event
            katasternamenliste.setOnItemClickListener(
                    (parent, view1, position1, id) -> mCallback.oAS_KatasterAuswahlListView(position1, fieldName, allValues));

        } catch (Exception e) {
            ExceptionController.logException(e);
        }

        return view;
    }

    private void setUeberschrift() {
        ueberschrift.setText(fieldName);
    }
}
