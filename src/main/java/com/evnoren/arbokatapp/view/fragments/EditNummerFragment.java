/*
 * Edits the nummer and plakette values of the record held in CSelectedBaum and returns them to the
 * host through oAS_EditNummerFragment. Field labels and required-field rules come from
 * ControlFelder, so each input shows its configured alias and is marked while empty if it is
 * configured as required. All view setup runs inside one try block. Any exception is logged, and
 * the view is returned in whatever state setup reached.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.tables.ControlFelder;
import com.evnoren.arbokatapp.view.ArbokatEditText;

public class EditNummerFragment extends Fragment {

    /**
     * Host activity cast in onAttach; the save button's handler depends on it.
     */
    private FragmentListenersMA mCallback;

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_nummer, container, false);

        try {

            TextView header = view.findViewById(R.id.header_txt);
            header.setText(RP.string(R.string.title_nummer));

            final TextView title_nummer = view.findViewById(R.id.title_nummer);
            final TextView title_plakette = view.findViewById(R.id.title_plakette);

            final ArbokatEditText nummer = view.findViewById(R.id.nummer);
            final ArbokatEditText plakette = view.findViewById(R.id.plakette);

            // Labels come from the ControlFelder aliases rather than fixed strings.
            title_nummer.setText(ControlFelder.getInstance().getAlias(FieldNames.nummer));
            title_plakette.setText(ControlFelder.getInstance().getAlias(FieldNames.plakette));

            // The stored nummer is an int and is turned into text by CUtil before it is shown.
            nummer.setText(CUtil.getStringRepresentationOfInt(CSelectedBaum.getInstance().getNummer()));
            plakette.setText(CSelectedBaum.getInstance().getPlakette());

            final Button button_speichern = view.findViewById(R.id.button_speichern);
            // Both values are trimmed before being handed on, so surrounding spaces are dropped;
            // no other check is made here.
            button_speichern.setOnClickListener(v -> mCallback.oAS_EditNummerFragment(nummer.getText().toString().trim(), plakette.getText().toString().trim()));

            // Recomputes the required marker after every edit, passing true while the field is
            // empty and false once it has text, but only if nummer is configured as required.
            nummer.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if(ControlFelder.getInstance().isRequiredField(FieldNames.nummer)) {
                        UIEvents.setRequiredView(nummer, nummer.getText().toString().isEmpty());
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });

            // Same rule as for nummer, applied to plakette with its own required setting.
            plakette.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if(ControlFelder.getInstance().isRequiredField(FieldNames.plakette)) {
                        UIEvents.setRequiredView(plakette, plakette.getText().toString().isEmpty());
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });

            // The fields were filled before the watchers were added, so the initial setText did
            // not run them; this check marks an empty required field at start-up.
            if(ControlFelder.getInstance().isRequiredField(FieldNames.nummer)) {
                if (nummer.getText().toString().isEmpty()) {
                    UIEvents.setRequiredView(nummer, true);
                }
            }

            if(ControlFelder.getInstance().isRequiredField(FieldNames.plakette)) {
                if (plakette.getText().toString().isEmpty()) {
                    UIEvents.setRequiredView(plakette, true);
                }
            }

            // Attaches the shared key handling from UIEvents to both inputs.
            UIEvents.setOnKeyListener(nummer);
            UIEvents.setOnKeyListener(plakette);
        } catch (Exception e) {
            ExceptionController.logException (e);
        }

        return view;
    }
}
