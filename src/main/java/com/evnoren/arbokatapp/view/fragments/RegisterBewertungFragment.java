/*
 * Shows and edits the assessment data of the tree currently held by CSelectedBaum: vitality,
 * physiology, planting year, safety expectation, a free "sonstiges" text and up to five
 * configurable extra fields (bw01, bw02, so01 to so03). Code-list fields open a picker through the
 * activity callback showCodeValues. Typed fields send their value through updateValue when they
 * lose focus, but only if the text differs from a stored baseline. setText reloads everything from
 * CSelectedBaum when the view is created and on every resume. The activity pushes single changes
 * back through updateTextBewertung and updateZFelderByKey, and each of these recomputes the
 * required-field marking and calls checkRequiredFields. Labels, visibility, editability and
 * required status all come from ControlFelder.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.tables.ControlFelder;
import com.evnoren.arbokatapp.view.ArbokatEditText;

/**
 * Fragment for the assessment tab. It must be attached to a MainActivity, because every listener
 * reports to mCallback.
 */
public class RegisterBewertungFragment extends Fragment {

    /**
     * Display views for the code-list values. They are filled from CSelectedBaum and never typed
     * into directly.
     */
    private TextView vitalitaet;
    private TextView physiologie;
    private ArbokatEditText pflanzjahr;
    private TextView sicherheitserwartung;
    private TextView sonstiges;

    private TextView title_vitalitaet;
    private TextView title_physiologie;
    private TextView title_pflanzjahr;
    private TextView title_se;
    private TextView title_sonstiges;

    // Zusatzfelder
    private LinearLayout bw01_Layout;
    /**
     * Extra assessment fields. Their layouts are made visible only when ControlFelder marks them
     * active.
     */
    private LinearLayout bw02_Layout;
    private TextView bw01_Headline;
    private TextView bw02_Headline;
    private ArbokatEditText bw01;
    private ArbokatEditText bw02;

    private LinearLayout so01_Layout;
    private LinearLayout so02_Layout;
    private LinearLayout so03_Layout;
    private TextView so01_Headline;
    private TextView so02_Headline;
    private TextView so03_Headline;
    private ArbokatEditText so01;
    private ArbokatEditText so02;
    private ArbokatEditText so03;

    // Listener
    private FragmentListenersMA mCallback;

    // Variablen
    private String bewertung_Vitalitaet = "";
    /**
     * Cached values from the last load. The vitality, physiology and safety-expectation caches are
     * passed to showCodeValues as the current selection when the picker opens.
     */
    private String bewertung_Physiologie = "";
    private String pflanzjahr_text = "";
    private String se_text = "";

    // Workaround to decide if entry was changed.
    private String old_pflanzjahr = "";
    /**
     * Baselines for change detection. A focus-loss handler sends a value only when the field text
     * differs from its baseline. The baseline is set when data is loaded and again after a change
     * is sent.
     */
    private String old_bw01 = "";
    private String old_bw02 = "";
    private String old_so01 = "";
    private String old_so02 = "";
    private String old_so03 = "";
    /**
     * Created lazily in setRequiredFields and reused, so that the remove-then-add step there
     * always works on the same instance.
     */
    private TextWatcher pflanzjahrWatcher;

    // Creates a new instance of this fragment.
    public static RegisterBewertungFragment newInstance() {
        return new RegisterBewertungFragment();
    }

    // Attach Callback-Activity.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Casting to MainActivity gives access to the callback methods. Any other host context
            // makes the cast fail, and the exception is rethrown with a clearer message.
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume makes the tab show the current CSelectedBaum state after the
        // user returns from a picker or another screen. It also resets the planting-year baseline.
        setText();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Zur Eingabe von Bewertungen

        View rootView = inflater.inflate(R.layout.register_bewertung, null);
        vitalitaet = rootView.findViewById(R.id.vitalitaet);
        physiologie = rootView.findViewById(R.id.physiologie);
        pflanzjahr = rootView.findViewById(R.id.pflanzjahr);
        sicherheitserwartung = rootView.findViewById(R.id.sicherheitserwartung);
        sonstiges = rootView.findViewById(R.id.sonstiges);

        title_vitalitaet = rootView.findViewById(R.id.title_vitalitaet);
        title_physiologie = rootView.findViewById(R.id.title_physiologie);
        title_pflanzjahr = rootView.findViewById(R.id.title_pflanzjahr);
        title_se = rootView.findViewById(R.id.title_se);
        title_sonstiges = rootView.findViewById(R.id.ueberschrift_sonstiges);

        bw01_Layout = rootView.findViewById(R.id.zfeld1_physiologie_layout);
        bw02_Layout = rootView.findViewById(R.id.zfeld2_physiologie_layout);
        bw01_Headline = rootView.findViewById(R.id.bw01_headline);
        bw02_Headline = rootView.findViewById(R.id.bw02_Headline);
        bw01 = rootView.findViewById(R.id.bw01_edittext);
        bw02 = rootView.findViewById(R.id.bw02_edittext);

        so01_Layout = rootView.findViewById(R.id.so01_layout);
        so02_Layout = rootView.findViewById(R.id.so02_layout);
        so03_Layout = rootView.findViewById(R.id.so03_layout);
        so01_Headline = rootView.findViewById(R.id.so01_headline);
        so02_Headline = rootView.findViewById(R.id.so02_headline);
        so03_Headline = rootView.findViewById(R.id.so03_headline);
        so01 = rootView.findViewById(R.id.so01_edittext);
        so02 = rootView.findViewById(R.id.so02_edittext);
        so03 = rootView.findViewById(R.id.so03_edittext);

        // Listeners
        LinearLayout bewertungVitalitätKlick = rootView.findViewById(R.id.vitalitaet_layout);
        // Tapping the row opens the vitality code picker with the cached current code preselected.
        bewertungVitalitätKlick.setOnClickListener(UIEvents.addOnClickListener(v -> {
            UIEvents.closeKeyboard(rootView);
            mCallback.showCodeValues(FieldNames.vitalitaet, bewertung_Vitalitaet);
        }));
        LinearLayout bewertungPhysiologie = rootView.findViewById(R.id.physiologie_layout);
        bewertungPhysiologie.setOnClickListener(UIEvents.addOnClickListener(v -> {
            UIEvents.closeKeyboard(rootView);
            mCallback.showCodeValues(FieldNames.physiologie, bewertung_Physiologie);
        }));
        LinearLayout bewertungSE = rootView.findViewById(R.id.se_layout);
        bewertungSE.setOnClickListener(UIEvents.addOnClickListener(v -> {
            UIEvents.closeKeyboard(rootView);
            mCallback.showCodeValues(FieldNames.sicherheitserwartung, se_text);
        }));
        // Unlike the other pickers, this one passes the text currently shown in the view rather
        // than a cached field.
        sonstiges.setOnClickListener(UIEvents.addOnClickListener(v -> {
            UIEvents.closeKeyboard(rootView);
            mCallback.showCodeValues(FieldNames.sonstiges, sonstiges.getText().toString());
        }));
        UIEvents.checkView(pflanzjahr);
        // Close keyboard on editor action.
        pflanzjahr.setOnEditorActionListener((v, actionId, event) -> {
            // Returning false lets the default editor action still run after the keyboard is
            // closed.
            UIEvents.closeKeyboard(v);
            return false;
        });
        // Listen on outFocus.
        pflanzjahr.setOnFocusChangeListener((v, hasFocus) -> {
            // Change detection runs only when the field loses focus, so typing alone never sends a
            // value.
            if (!hasFocus) {
                if (!pflanzjahr.getText().toString().equals(old_pflanzjahr)) {
                    // With no tree graphic selected, nothing is sent and the baseline stays as it
                    // was. The same edit is therefore detected again on the next focus loss.
                    if (CSelectedBaum.getInstance().getGraphic() != null) {
                        // The trimmed text is converted to an int by CUtil before it is sent.
                        // Example: baseline "1998", user types "2005" and leaves the field. 2005
                        // is sent and the baseline becomes "2005", so leaving the field again
                        // without editing sends nothing.
                        mCallback.updateValue(FieldNames.jahr_pflanzung, CUtil.makeObjectToInt(pflanzjahr.getText().toString().trim()));
                        old_pflanzjahr = pflanzjahr.getText().toString();
                        // The activity re-evaluates required fields after the value is sent.
                        mCallback.checkRequiredFields();
                    }

                }
            }
        });
        UIEvents.checkView(sonstiges);

        // Callback-Methodes ZFelder
        if (ControlFelder.getInstance().isEditText(FieldNames.bw01)) {
            UIEvents.checkView(bw01);
            setListenersZFelder(bw01, FieldNames.bw01);
        } else {
            // A field not configured as free text becomes tap-only. It cannot take focus or show a
            // cursor, and a tap opens the code picker with the field's current text.
            bw01.setFocusable(false);
            bw01.setCursorVisible(false);
            bw01.setClickable(true);
            bw01.setOnClickListener(UIEvents.addOnClickListener(v -> {
                UIEvents.closeKeyboard(rootView);
                mCallback.showCodeValues(FieldNames.bw01, bw01.getText().toString());
            }));
        }
        if (ControlFelder.getInstance().isEditText(FieldNames.bw02)) {
            UIEvents.checkView(bw02);
            setListenersZFelder(bw02, FieldNames.bw02);
        } else {
            bw02.setFocusable(false);
            bw02.setCursorVisible(false);
            bw02.setClickable(true);
            bw02.setOnClickListener(UIEvents.addOnClickListener(v -> {
                UIEvents.closeKeyboard(sonstiges);
                mCallback.showCodeValues(FieldNames.bw02, bw02.getText().toString());
            }));
        }
        if (ControlFelder.getInstance().isEditText(FieldNames.so01)) {
            UIEvents.checkView(so01);
            setListenersZFelder(so01, FieldNames.so01);
        } else {
            so01.setFocusable(false);
            so01.setCursorVisible(false);
            so01.setClickable(true);
            so01.setOnClickListener(UIEvents.addOnClickListener(v -> {
                UIEvents.closeKeyboard(sonstiges);
                mCallback.showCodeValues(FieldNames.so01, so01.getText().toString());
            }));
        }
        if (ControlFelder.getInstance().isEditText(FieldNames.so02)) {
            UIEvents.checkView(so02);
            setListenersZFelder(so02, FieldNames.so02);
        } else {
            so02.setFocusable(false);
            so02.setCursorVisible(false);
            so02.setClickable(true);
            so02.setOnClickListener(UIEvents.addOnClickListener(v -> {
                UIEvents.closeKeyboard(sonstiges);
                mCallback.showCodeValues(FieldNames.so02, so02.getText().toString());
            }));
        }
        if (ControlFelder.getInstance().isEditText(FieldNames.so03)) {
            UIEvents.checkView(so03);
            setListenersZFelder(so03, FieldNames.so03);
        } else {
            so03.setFocusable(false);
            so03.setCursorVisible(false);
            so03.setClickable(true);
            so03.setOnClickListener(UIEvents.addOnClickListener(v -> {
                UIEvents.closeKeyboard(sonstiges);
                mCallback.showCodeValues(FieldNames.so03, so03.getText().toString());
            }));
        }

        // Titles are set once per view. Values are then filled by setText, which runs again on
        // resume.
        setTitle();
        setText();
        return rootView;
    }

    /**
     * Loads all fields from CSelectedBaum, but only when a tree graphic is selected; otherwise the
     * views keep their previous content. Any exception is logged and not rethrown, so a failure
     * partway leaves the earlier fields updated and the later ones not.
     */
    public void setText() {
        try {
            if (CSelectedBaum.getInstance().getGraphic() != null) {
                bewertung_Vitalitaet = CSelectedBaum.getInstance().getVitalitaet();
                bewertung_Physiologie = CSelectedBaum.getInstance().getPhysiologie();
                // The stored planting year is an int, which CUtil turns into the string shown in
                // the field.
                pflanzjahr_text = CUtil.getStringRepresentationOfInt(CSelectedBaum.getInstance().getPflanzjahr());
                se_text = CSelectedBaum.getInstance().getSicherheitserwartung();
                vitalitaet.setText(bewertung_Vitalitaet);
                physiologie.setText(bewertung_Physiologie);
                pflanzjahr.setText(pflanzjahr_text);
                // This is the baseline for the focus-loss check on pflanzjahr. It is refreshed
                // when data is loaded here and when a change is sent.
                old_pflanzjahr = pflanzjahr_text;
                sicherheitserwartung.setText(se_text);
                sonstiges.setText(CSelectedBaum.getInstance().getSonstiges());
                // Zfelder
                setzFelder_Bewertung();
                // The extra-field helpers also reset their own baselines for the fields that are
                // active.
                setzFelder_Sonstiges();
                // Runs after all texts are set, because the required marking is read from the view
                // contents.
                setRequiredFields();
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    private void setTitle() {
        // Each label is the alias ControlFelder holds for the field, not a fixed string.
        title_vitalitaet.setText(ControlFelder.getInstance().getAlias(FieldNames.vitalitaet));
        title_physiologie.setText(ControlFelder.getInstance().getAlias(FieldNames.physiologie));
        title_pflanzjahr.setText(ControlFelder.getInstance().getAlias(FieldNames.jahr_pflanzung));
        title_se.setText(ControlFelder.getInstance().getAlias(FieldNames.sicherheitserwartung));
        title_sonstiges.setText(ControlFelder.getInstance().getAlias(FieldNames.sonstiges));
    }

    // Update Bewertungsfelder.
    public void updateTextBewertung() {
        // Refreshes only the four main assessment values after the activity changed them. Unlike
        // setText, it does not check for a selected graphic and leaves old_pflanzjahr unchanged.
        bewertung_Vitalitaet = CSelectedBaum.getInstance().getVitalitaet();
        bewertung_Physiologie = CSelectedBaum.getInstance().getPhysiologie();
        pflanzjahr_text = CUtil.getStringRepresentationOfInt(CSelectedBaum.getInstance().getPflanzjahr());
        se_text = CSelectedBaum.getInstance().getSicherheitserwartung();
        vitalitaet.setText(bewertung_Vitalitaet);
        physiologie.setText(bewertung_Physiologie);
        // If the planting-year watcher is installed, this setText triggers its afterTextChanged.
        // That calls checkRequiredFields when the new text differs from old_pflanzjahr.
        pflanzjahr.setText(pflanzjahr_text);
        sicherheitserwartung.setText(se_text);
        setRequiredFields();
        mCallback.checkRequiredFields();
    }

    // Update ZFelder
    public void updateZFelderByKey(FieldNames zFeld) {
        // Refreshes only the named extra field. Any other FieldNames value matches no case, so
        // only the required marking and check run. The field baselines are not updated here.
        try {
            switch (zFeld) {
                case bw01:
                    bw01.setText(CSelectedBaum.getInstance().getBw01());
                    break;
                case bw02:
                    bw02.setText(CSelectedBaum.getInstance().getBw02());
                    break;
                case so01:
                    so01.setText(CSelectedBaum.getInstance().getSo01());
                    break;
                case so02:
                    so02.setText(CSelectedBaum.getInstance().getSo02());
                    break;
                case so03:
                    so03.setText(CSelectedBaum.getInstance().getSo03());
                    break;
            }
            setRequiredFields();
            mCallback.checkRequiredFields();
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    // Set Zusatzfeld bei Bewertung.
    private void setzFelder_Bewertung() {
        // Only active fields are handled. Inactive ones are not touched, so this method never
        // hides a layout or clears a value. The variable wert is reused for each field.
        try {
            // Einblenden der Felder, sofern aktiv.
            String wert;
            if (ControlFelder.getInstance().isAktiv(FieldNames.bw01)) {
                bw01_Headline.setText(ControlFelder.getInstance().getAlias(FieldNames.bw01));
                wert = CSelectedBaum.getInstance().getBw01();
                // Setze Visibility auf visible.
                bw01_Layout.setVisibility(View.VISIBLE);
                bw01.setText(wert);
                // Setting the baseline to the loaded value makes only later user edits count as
                // changes on focus loss.
                old_bw01 = wert;
            }
            if (ControlFelder.getInstance().isAktiv(FieldNames.bw02)) {
                bw02_Headline.setText(ControlFelder.getInstance().getAlias(FieldNames.bw02));
                wert = CSelectedBaum.getInstance().getBw02();
                // Setze Visibility auf visible.
                bw02_Layout.setVisibility(View.VISIBLE);
                bw02.setText(wert);
                old_bw02 = wert;
            }

        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    // Set Zusatzfeld bei sonstiges.
    private void setzFelder_Sonstiges() {
        // Works the same way as setzFelder_Bewertung, for the three "sonstiges" extra fields.
        try {
            // Einblenden der Felder, sofern aktiv.
            String wert;
            if (ControlFelder.getInstance().isAktiv(FieldNames.so01)) {
                so01_Headline.setText(ControlFelder.getInstance().getAlias(FieldNames.so01));
                wert = CSelectedBaum.getInstance().getSo01();
                // Setze Visibility auf visible.
                so01_Layout.setVisibility(View.VISIBLE);
                so01.setText(wert);
                old_so01 = wert;
            }
            if (ControlFelder.getInstance().isAktiv(FieldNames.so02)) {
                so02_Headline.setText(ControlFelder.getInstance().getAlias(FieldNames.so02));
                wert = CSelectedBaum.getInstance().getSo02();
                // Setze Visibility auf visible.
                so02_Layout.setVisibility(View.VISIBLE);
                so02.setText(wert);
                old_so02 = wert;
            }
            if (ControlFelder.getInstance().isAktiv(FieldNames.so03)) {
                so03_Headline.setText(ControlFelder.getInstance().getAlias(FieldNames.so03));
                wert = CSelectedBaum.getInstance().getSo03();
                // Setze Visibility auf visible.
                so03_Layout.setVisibility(View.VISIBLE);
                so03.setText(wert);
                old_so03 = wert;
            }

        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    // Setzt die Pflichtfelder.
    private void setRequiredFields() {
        // For each field that ControlFelder marks as required, UIEvents.setRequiredView is passed
        // true when the field is empty. Non-required fields are never reset here. Callers include
        // setText, both update methods and every text change in an extra edit field.
        if (ControlFelder.getInstance().isRequiredField(FieldNames.vitalitaet)) {
            UIEvents.setRequiredView(vitalitaet, vitalitaet.getText().toString().isEmpty());
        }
        if (ControlFelder.getInstance().isRequiredField(FieldNames.physiologie)) {
            UIEvents.setRequiredView(physiologie, physiologie.getText().toString().isEmpty());
        }
        if (ControlFelder.getInstance().isRequiredField(FieldNames.sicherheitserwartung)) {
            UIEvents.setRequiredView(sicherheitserwartung, sicherheitserwartung.getText().toString().isEmpty());
        }

        if (ControlFelder.getInstance().isRequiredField(FieldNames.jahr_pflanzung)) {

            // The planting year is marked once here and again on every later text change through
            // the watcher.
            UIEvents.setRequiredView(pflanzjahr, pflanzjahr.getText().toString().isEmpty());
            // Beim Ändern des Textes wird das Feld entsprechend überprüft.
            if (pflanzjahrWatcher == null) pflanzjahrWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The required flag is checked again on each change, so the marking follows
                    // the current configuration.
                    if (ControlFelder.getInstance().isRequiredField(FieldNames.jahr_pflanzung)) {
                        UIEvents.setRequiredView(pflanzjahr, pflanzjahr.getText().toString().isEmpty());
                    }
                    // Compares the full, untrimmed text with the baseline. Example: baseline
                    // "1998", typing "19980" differs and triggers checkRequiredFields. Deleting
                    // back to "1998" matches again, and no call is made.
                    if (!s.toString().equals(old_pflanzjahr)) {
                        // Bewertungszeile aufrufen und Speichern Button enabled.
                        mCallback.checkRequiredFields();
                    }

                }
            };
            // This method runs many times. Removing the same watcher before adding it keeps
            // exactly one copy attached instead of stacking duplicates.
            pflanzjahr.removeTextChangedListener(pflanzjahrWatcher);
            pflanzjahr.addTextChangedListener(pflanzjahrWatcher);
        }
        if (ControlFelder.getInstance().isRequiredField(FieldNames.bw01)) {
            UIEvents.setRequiredView(bw01, bw01.getText().toString().isEmpty());
        }
        if (ControlFelder.getInstance().isRequiredField(FieldNames.bw02)) {
            UIEvents.setRequiredView(bw02, bw02.getText().toString().isEmpty());
        }
        if (ControlFelder.getInstance().isRequiredField(FieldNames.sonstiges)) {
            UIEvents.setRequiredView(sonstiges, sonstiges.getText().toString().isEmpty());
        }
        if (ControlFelder.getInstance().isRequiredField(FieldNames.so01)) {
            UIEvents.setRequiredView(so01, so01.getText().toString().isEmpty());
        }
        if (ControlFelder.getInstance().isRequiredField(FieldNames.so02)) {
            UIEvents.setRequiredView(so02, so02.getText().toString().isEmpty());
        }
        if (ControlFelder.getInstance().isRequiredField(FieldNames.so03)) {
            UIEvents.setRequiredView(so03, so03.getText().toString().isEmpty());
        }
    }

    // Set Listener für Zfelder (editText)
    private void setListenersZFelder(EditText etext, final FieldNames fieldName) {
        // Als besondere Tastenaktion wird Enter überprüft.
        etext.setOnKeyListener((view, key, event) -> {
            // Any key event with the Enter key code closes the keyboard and is consumed, so Enter
            // never reaches the text.
            if (key == KeyEvent.KEYCODE_ENTER) {
                UIEvents.closeKeyboard(etext);
                return true;
            }
            return false;
        });
        // Maximale Eingabelänge muss gesetzt werden.
        etext.setFilters(UIEvents.getInputFilter(255));
        // Enter muss abgefangen werden.
        etext.setOnEditorActionListener((view, actionId, event) -> {
            // Every editor action is consumed after the keyboard is closed, so the default action
            // does not run.
            UIEvents.closeKeyboard(etext);
            return true;
        });

        etext.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change recomputes the required marking of all fields, so an emptied
                // required field is flagged immediately.
                setRequiredFields();
            }
        });

        // Beim Focus
        etext.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                // change becomes true only when the text differs from that field's baseline and a
                // graphic is selected. The baseline is updated in the same step, so each edit is
                // sent once.
                boolean change = false;
                switch (fieldName) {
                    case bw01:
                        if (!etext.getText().toString().equals(old_bw01)) {
                            if (CSelectedBaum.getInstance().getGraphic() != null) {
                                change = true;
                                old_bw01 = etext.getText().toString();
                            }
                        }
                        break;
                    case bw02:
                        if (!etext.getText().toString().equals(old_bw02)) {
                            if (CSelectedBaum.getInstance().getGraphic() != null) {
                                change = true;
                                old_bw02 = etext.getText().toString();
                            }
                        }
                        break;
                    case so01:
                        if (!etext.getText().toString().equals(old_so01)) {
                            if (CSelectedBaum.getInstance().getGraphic() != null) {
                                change = true;
                                old_so01 = etext.getText().toString();
                            }
                        }
                        break;
                    case so02:
                        if (!etext.getText().toString().equals(old_so02)) {
                            if (CSelectedBaum.getInstance().getGraphic() != null) {
                                change = true;
                                old_so02 = etext.getText().toString();
                            }
                        }
                        break;
                    case so03:
                        if (!etext.getText().toString().equals(old_so03)) {
                            if (CSelectedBaum.getInstance().getGraphic() != null) {
                                change = true;
                                old_so03 = etext.getText().toString();
                            }
                        }
                        break;
                }
                if (change) {
                    // The trimmed text is sent, but the untrimmed text was stored as the baseline.
                    // Example: baseline "a", user types "a ". The texts differ, so "a" is sent and
                    // the baseline becomes "a ".
                    mCallback.updateValue(fieldName, etext.getText().toString().trim());
                }
            }
        });
    }
}
