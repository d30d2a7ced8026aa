/*
 * Collects a salutation, institution, first name, last name and email on the login screen and
 * hands them to the host activity. The send button is active only while the agreement checkbox is
 * ticked. Ticking it enables and recolors the button and installs the click handler. Unticking it
 * disables the button, removes the handler and turns it gray. On each click the fields are
 * validated, errors are shown on the matching EditTexts, and only valid input reaches
 * mCallback.oAS_DemoversionFragment.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.LoginActivity;
import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.listener.FragmentListenersLA;

public class DemoversionFragment extends Fragment {

    /**
     * Host activity, set in onAttach; every click handler here calls into it.
     */
    private FragmentListenersLA mCallback;

    public DemoversionFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The context is cast to LoginActivity, so attaching to any other activity throws
            // ClassCastException.
            mCallback = (LoginActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListenersLA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_demoversion, null);

        final TextView a_datenschutz = (TextView) view.findViewById(R.id.a_datenschutz_text);
        a_datenschutz.setOnClickListener(view1 -> mCallback.oAS_ShowADatenschutz());

        final CheckBox checkbox_agree = (CheckBox) view.findViewById(R.id.checkBox_agree);
        final EditText institution = (EditText) view.findViewById(R.id.institution);
        final EditText vorname = (EditText) view.findViewById(R.id.vorname);
        final EditText nachname = (EditText) view.findViewById(R.id.nachname);
        final EditText email = (EditText) view.findViewById(R.id.email);

        final Button senden = (Button) view.findViewById(R.id.senden_button);
        final Spinner anrede_spinner = (Spinner) view.findViewById(R.id.anrede_spinner);

        // The salutation choices come from the R.array.anrede resource and are built with the
        // application-wide context from CContext rather than the fragment's own.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(CContext.getContext(), R.array.anrede, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        anrede_spinner.setAdapter(spinnerAdapter);

        checkbox_agree.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                senden.setEnabled(true);
                UIEvents.setBackgroundColor(senden, R.color.colorPrimaryDark);
                // A fresh click handler is installed on every tick and replaces any earlier one,
                // so only one handler is active at a time.
                senden.setOnClickListener(v -> {

                    String anrede = anrede_spinner.getSelectedItem().toString();
                    String currentInstitution = institution.getText().toString();
                    String currentVorname = vorname.getText().toString();
                    String currentNachname = nachname.getText().toString();
                    String currentEmail = email.getText().toString();

                    boolean cancel = false;

                    // Institution is never checked, so it may be empty. For example, an empty
                    // first name with last name and email "abc" sets only the first-name error,
                    // because the email format is not checked in this pass.
                    if (currentVorname.isEmpty() || currentNachname.isEmpty() || currentEmail.isEmpty()) {

                        //FIELDS ARE EMPTY
                        cancel = true;
                        if (currentVorname.isEmpty()) {
                            vorname.setError(RP.string(R.string.hinweis_vorname));
                        }
                        if (currentNachname.isEmpty()) {
                            nachname.setError(RP.string(R.string.hinweis_name));
                        }
                        if (currentEmail.isEmpty()) {
                            email.setError(RP.string(R.string.hinweis_email_1));
                        }
                    } else {

                        //FIELDS ARE NOT EMPTY!
                        if (!Patterns.EMAIL_ADDRESS.matcher(currentEmail).matches()) {

                            //EMAIL IS NOT VALID
                            cancel = true;
                            // Reached only when all three required fields are non-empty; the
                            // address must then match the platform pattern Patterns.EMAIL_ADDRESS.
                            email.setError(RP.string(R.string.hinweis_email_2));
                        }
                    }
                    // cancel stays false only when the required fields are filled and the email
                    // matches, and only then is the data passed on.
                    if (!cancel) {

                        //SUCCESS
                        mCallback.oAS_DemoversionFragment(anrede, currentInstitution, currentVorname, currentNachname, currentEmail);
                    }

                    // The keyboard is closed after every click, whether or not validation passed.
                    UIEvents.closeKeyboard(senden);
                });
            } else {
                senden.setEnabled(false);
                senden.setOnClickListener(null);
                UIEvents.setBackgroundColor(senden, R.color.gray);
            }

        });

        return view;
    }
}
