/*
 * Shows and edits one MassnahmenItem that arrives as JSON, and lets an existing one be marked done
 * or discarded. onCreate decodes the item and keeps a copy of it. onCreateView fills the views
 * from the item and wires their listeners: typed text goes straight into the item, while picker
 * fields ask the host activity, through the FragmentListenersMA callback, to open a chooser. The
 * public setters setItemAttribute and setArten write chosen values into the item, and
 * checkRequiredFields refreshes the required-field markers. The save button hands the item to the
 * host either as a save together with the untouched copy or, in execute mode, as an executed
 * measure.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.CProperties;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.item.CheckBoxListItem;
import com.evnoren.arbokatapp.model.item.MassnahmenItem;
import com.evnoren.arbokatapp.model.tables.CodeTables;
import com.evnoren.arbokatapp.model.tables.ControlFelder;
import com.evnoren.arbokatapp.view.ArbokatEditText;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MassnahmeFragment extends Fragment {

    /**
     * Host activity that opens the chooser fragments and receives the saved, executed or discarded
     * item. It is set in onAttach.
     */
    private FragmentListenersMA mCallback;

    private TextView massnahme, dringlichkeit, firma, headline, title_kommentar, execute_datum;
    private ArbokatEditText kommentar;
    private LinearLayout layout_afh, layout_action_advice, layout_execute;
    private Button btn_add_action_advice, btn_speichern, btn_massnahme_verwerfen;
    /**
     * Holds one entry per advice row in layout_action_advice, at the same index, with each row's
     * checked state.
     */
    private CheckBoxListItem[] aFHItems;
    private ScrollView scrollView;
    private CardView card_buttons;
    /**
     * View id of the checked category radio button, kept current by the radio group listener.
     * setItemAttribute maps it to the item's Kategorie when a Massnahme is chosen. It starts at
     * the Baum button.
     */
    private int selected_radio = R.id.radio_baum;
    /**
     * isNewMassnahme comes from the arguments and decides whether category and measure stay
     * editable and whether the done and discard buttons appear. showExecute only ever changes from
     * false to true, so once execute mode is entered the comment field edits Qualitaet instead of
     * Kommentar for the rest of the fragment's life.
     */
    private boolean isNewMassnahme = false, showExecute = false;

    /**
     * The item being edited, plus a copy made right after decoding that is passed to the host
     * unchanged on save.
     */
    private MassnahmenItem massnahmenItem, old_massnahmenItem;

    ///////// Baumart //////////
    private TextView art_b, art_d;
    private EditText markierung;
    private TextView hoehenklasse;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (showExecute)
            kommentar.setText(massnahmenItem.getQualitaet());
        else kommentar.setText(massnahmenItem.getKommentar());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (getArguments() != null && getArguments().containsKey("massnahmeItem")) {
                // The item comes as a JSON string under massnahmeItem and is decoded with Gson.
                // The copy constructor then keeps the state from before any edit, for the host to
                // compare against.
                massnahmenItem = new Gson().fromJson(getArguments().getString("massnahmeItem"), MassnahmenItem.class);
                old_massnahmenItem = new MassnahmenItem(massnahmenItem);
                isNewMassnahme = getArguments().getBoolean("isNewMassnahme");
            }
        } catch (Exception e) {
            // Decoding errors are reported through ExceptionController rather than thrown out of
            // onCreate.
            ExceptionController.showException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_massnahme, null);
        scrollView = rootView.findViewById(R.id.scrollview);

        headline = rootView.findViewById(R.id.header_txt);
        TextView date_bearbeiter = rootView.findViewById(R.id.date_bearbeiter);

        TextView title_massnahme = rootView.findViewById(R.id.title_massnahme);
        TextView title_dringlichkeit = rootView.findViewById(R.id.title_dringlichkeit);
        TextView title_firma = rootView.findViewById(R.id.title_firma);
        title_kommentar = rootView.findViewById(R.id.title_kommentar);

        RadioGroup radio_group = rootView.findViewById(R.id.radio_group_massnahme);
        RadioButton radio_baum = rootView.findViewById(R.id.radio_baum);
        RadioButton radio_umfeld = rootView.findViewById(R.id.radio_umfeld);
        RadioButton radio_gruppe = rootView.findViewById(R.id.radio_gruppe);

        massnahme = rootView.findViewById(R.id.massnahme);
        dringlichkeit = rootView.findViewById(R.id.dringlichkeit);
        firma = rootView.findViewById(R.id.firma);
        kommentar = rootView.findViewById(R.id.kommentar);
        layout_afh = rootView.findViewById(R.id.layout_afh);
        layout_action_advice = rootView.findViewById(R.id.layout_action_advice);
        btn_add_action_advice = rootView.findViewById(R.id.button_add_action_advice);
        btn_speichern = rootView.findViewById(R.id.button_speichern_massnahmen);

        TextView datum_bearbeiter_underline = rootView.findViewById(R.id.date_bearbeiter_underline);

        // The save button starts enabled only if the item already counts as saveable. For existing
        // items, the text watchers enable it on the first change.
        UIEvents.setButtonEnabled(btn_speichern, massnahmenItem.isSaveable());

        title_massnahme.setText(ControlFelder.getInstance().getAlias(FieldNames.massnahme));
        title_dringlichkeit.setText(ControlFelder.getInstance().getAlias(FieldNames.dringlichkeit));
        title_firma.setText(ControlFelder.getInstance().getAlias(FieldNames.firma));
        title_kommentar.setText(ControlFelder.getInstance().getAlias(FieldNames.massnahme_kommentar));

        String date;
        Date aufnahmeDate;
        // The underline row shows today's date with the current user's Bearbeiter, while
        // date_bearbeiter below shows when and by whom the item was recorded.
        date = CProperties.FORMAT_DATE.format(Calendar.getInstance().getTime());
        datum_bearbeiter_underline.setText(date + ", " + CurrentUser.getInstance().getBearbeiter());

        // Null-checked because findViewById returns null when the inflated layout has no view with
        // that id.
        if (date_bearbeiter != null) {
            aufnahmeDate = CUtil.getDateFromString(massnahmenItem.getAufnahme_datum());
            date_bearbeiter.setText(CProperties.FORMAT_DATE.format(aufnahmeDate) + ", " + massnahmenItem.getAufnahme_bearbeiter());
        }

        // The headline follows the item's own isNewItem flag, which is separate from the
        // isNewMassnahme argument.
        String headText = (massnahmenItem.isNewItem())
                ? RP.string(R.string.mn_new)
                : RP.string(R.string.mn_edit);

        headline.setText(headText);

        // The advice list is looked up by the chosen Massnahme, so it is only built and shown once
        // a Massnahme is set.
        boolean hasItem = !TextUtils.isEmpty(massnahmenItem.getMassnahme());
        setLayoutAFH(hasItem);

        // Registered before the category buttons are pre-checked below, so those setChecked calls
        // also update selected_radio.
        radio_group.setOnCheckedChangeListener((group, checkedId) -> selected_radio = checkedId);

        if (massnahme != null) {
            massnahme.setText(massnahmenItem.getMassnahme());

            // Opens the measure chooser, passing the checked category's view id and the current
            // Massnahme.
            massnahme.setOnClickListener(view -> mCallback.prepareAuswahlMassnahmenFragment(FieldNames.massnahme,
                    selected_radio, massnahmenItem.getMassnahme()));
        }

        if (dringlichkeit != null) {
            dringlichkeit.setText(massnahmenItem.getDringlichkeit());

            // No chooser listener is attached in execute mode. When execute mode starts later,
            // showExecute disables this view, so a listener added earlier cannot fire.
            if (!showExecute)
                dringlichkeit.setOnClickListener(view -> mCallback.prepareAuswahlFragment(FieldNames.dringlichkeit,
                        massnahmenItem.getDringlichkeit()));
        }

        if (kommentar != null) {
            // The item holds the text, so a rebuilt view restores no older text over a picked one.
            kommentar.setSaveEnabled(false);
            if (showExecute)
                kommentar.setText(massnahmenItem.getQualitaet());
            else kommentar.setText(massnahmenItem.getKommentar());

            kommentar.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // only react when the text differs from the stored value
                    String old;
                    if (showExecute) old = CUtil.makeObjectToString(massnahmenItem.getQualitaet());
                    else old = CUtil.makeObjectToString(massnahmenItem.getKommentar());

                    // The comparison uses the untrimmed text, but the item receives the trimmed
                    // one. For example, typing "Ast " over a stored "Ast" writes "Ast" again and
                    // still enables saving for an existing item.
                    if (!old.equals(s.toString())) {
                        if (showExecute)
                            massnahmenItem.setQualitaet(kommentar.getText().toString().trim());
                        else massnahmenItem.setKommentar(kommentar.getText().toString().trim());

                        // New items keep the save state that isSaveable gave them. Only existing
                        // items get saving enabled by any text change.
                        if (!massnahmenItem.isNewItem())
                            UIEvents.setButtonEnabled(btn_speichern, true);
                    }
                }
            });

            // Enter closes the keyboard and consumes the key event, so the field itself does not
            // receive the key.
            kommentar.setOnKeyListener((view, keyCode, keyEvent) -> {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    UIEvents.closeKeyboard(kommentar);
                    return true;
                }
                return false;
            });

            // Any editor action, not only Done, closes the keyboard and is reported as handled.
            kommentar.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                UIEvents.closeKeyboard(kommentar);
                return true;
            });
        }

        if (firma != null) {
            firma.setText(massnahmenItem.getFirma());
            firma.setOnClickListener(view -> mCallback.prepareAuswahlFragment(FieldNames.firma,
                    massnahmenItem.getFirma()));
        }

        // Pre-selects the category button that matches the stored Kategorie. A value matching none
        // of the cases checks no button here, and an empty one falls back to Baum. Gruppe also
        // makes its own button visible.
        if (!TextUtils.isEmpty(massnahmenItem.getKategorie())) {
            switch (massnahmenItem.getKategorie()) {
                case "Baum":
                    radio_baum.setChecked(true);
                    break;
                case "Umfeld":
                    radio_umfeld.setChecked(true);
                    break;
                case "Gruppe":
                    radio_gruppe.setChecked(true);
                    radio_gruppe.setVisibility(View.VISIBLE);
                    break;
            }

        } else radio_baum.setChecked(true);

        // Appends the names of all checked advice entries to the comment, separated by commas,
        // then unchecks them. For example, text "Totholz" with entries A and C checked gives
        // "Totholz, A, C", and empty text gives "A, C". Each row's checkbox is found as child 0 of
        // the row at the same index as its aFHItems entry.
        btn_add_action_advice.setOnClickListener(v -> {
            StringBuilder text = new StringBuilder(kommentar.getText().toString().trim());
            String old = text.toString();
            boolean first = true;

            for (int i = 0; i < aFHItems.length; i++) {
                CheckBoxListItem item = aFHItems[i];

                if (item.isChecked()) {
                    if (first) {
                        first = false;

                        if (!old.isEmpty())
                            text.append(", ");

                        text.append(item.getName());
                    } else {
                        text.append(", ").append(item.getName());
                    }

                    // Both the model entry and the row's checkbox are cleared. Unchecking the box
                    // also runs its listener, which restores the add button's bordered look once
                    // nothing stays checked.
                    aFHItems[i].setChecked(false);
                    CheckBox cb = (CheckBox) ((ViewGroup) layout_action_advice.getChildAt(i)).getChildAt(0);
                    cb.setChecked(false);
                }
            }

            // Setting the text runs the comment watcher, which stores it trimmed into Kommentar or
            // Qualitaet.
            if (!text.toString().equals(old))
                kommentar.setText(text.toString());
        });

        btn_speichern.setOnClickListener(view -> {
            // In execute mode, the field text is stored untrimmed as Qualitaet, the status is set
            // to the done value, and the item goes to the host as executed. The execute date was
            // already stored by showExecute or by the date picker.
            if (showExecute) {
                String qualitaet = "";
                if (kommentar != null)
                    qualitaet = kommentar.getText().toString();

                massnahmenItem.setQualitaet(qualitaet);
                massnahmenItem.setExecute_status("Durchgef\u00fchrt");

                mCallback.execute_Massnahme(massnahmenItem);
            } else if (dringlichkeit.getText().toString().isEmpty()) {
                dringlichkeit.setError("");
            } else {
                // Hands over the edited item, the copy from onCreate and the isNewMassnahme flag.
                mCallback.oAS_Massnahme_Fragment_SetMassnahme(massnahmenItem, old_massnahmenItem, isNewMassnahme);
            }
        });

        // When the selected tree is not an Einzelbaum, the group card with species, count, height
        // class and marking is filled and shown.
        if (!CSelectedBaum.getInstance().isEinzelbaum()) {
            CardView cv_group = rootView.findViewById(R.id.card_gruppe);

            LinearLayout layout_baumart = rootView.findViewById(R.id.layout_baumart);

            art_b = rootView.findViewById(R.id.art_b);
            art_d = rootView.findViewById(R.id.art_d);
            TextView anzahl = rootView.findViewById(R.id.anzahl);

            hoehenklasse = rootView.findViewById(R.id.hoehenklasse);
            markierung = rootView.findViewById(R.id.markierung);

            // Both the species row and the count open the same species search, given the item's
            // current species and count.
            layout_baumart.setOnClickListener(view -> mCallback.prepareSearchBaumartFragment(FieldNames.arten_m,
                    massnahmenItem.getArt_b(), null, massnahmenItem.getAnzahl()));

            // An empty species shows the field's alias text in its place.
            String artB = massnahmenItem.getArt_b();
            if (TextUtils.isEmpty(artB))
                art_b.setText(ControlFelder.getInstance().getAlias(FieldNames.art_b_m));
            else
                art_b.setText(artB);

            String artD = massnahmenItem.getArt_d();
            if (TextUtils.isEmpty(artD))
                art_d.setText(ControlFelder.getInstance().getAlias(FieldNames.art_d_m));
            else
                art_d.setText(artD);

            anzahl.setText(CUtil.getStringRepresentationOfInt(massnahmenItem.getAnzahl()));
            anzahl.setOnClickListener(view -> mCallback.prepareSearchBaumartFragment(FieldNames.arten_m,
                    massnahmenItem.getArt_b(), null, massnahmenItem.getAnzahl()));

            hoehenklasse.setText(massnahmenItem.getHoehenklasse());
            hoehenklasse.setOnClickListener(view -> mCallback.prepareAuswahlFragment(FieldNames.hoehenklasse,
                    massnahmenItem.getHoehenklasse()));

            // Unlike the comment, the marking is stored untrimmed, and only existing items get
            // saving enabled by a change.
            markierung.setText(massnahmenItem.getMarkierung());
            markierung.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // only react when the text differs from the stored value
                    String old = CUtil.makeObjectToString(massnahmenItem.getMarkierung());
                    if (!old.equals(s.toString())) {
                        massnahmenItem.setMarkierung(markierung.getText().toString());

                        if (!massnahmenItem.isNewItem())
                            UIEvents.setButtonEnabled(btn_speichern, true);
                    }
                }
            });

            markierung.setOnKeyListener((view, keyCode, keyEvent) -> {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    UIEvents.closeKeyboard(view);
                    return true;
                }
                return false;
            });

            markierung.setOnEditorActionListener((view, actionId, keyEvent) -> {
                UIEvents.closeKeyboard(view);
                return true;
            });

            // Without a stored Kategorie, a group defaults to Gruppe, replacing the Baum default
            // checked above.
            if (TextUtils.isEmpty(massnahmenItem.getKategorie()))
                radio_gruppe.setChecked(true);
            radio_gruppe.setVisibility(View.VISIBLE);
            cv_group.setVisibility(View.VISIBLE);
        }

        // An existing measure keeps its category and Massnahme fixed. It gets the discard button
        // and, if isExecuteable, the mark-done button.
        if (!isNewMassnahme) {
            radio_baum.setEnabled(false);
            radio_umfeld.setEnabled(false);
            radio_gruppe.setEnabled(false);
            massnahme.setEnabled(false);
            UIEvents.setTextColor(massnahme, R.color.gray);

            layout_execute = rootView.findViewById(R.id.layout_execute);
            execute_datum = rootView.findViewById(R.id.execute_datum);
            card_buttons = rootView.findViewById(R.id.card_buttons);
            Button btn_massnahme_erledigen = rootView.findViewById(R.id.btn_massnahme_erledigen);
            btn_massnahme_verwerfen = rootView.findViewById(R.id.btn_massnahme_verwerfen);

            btn_massnahme_erledigen.setOnClickListener(view -> {
                showExecute();
            });

            btn_massnahme_verwerfen.setOnClickListener(v -> {
                // Asks for confirmation with a message naming the Massnahme. Only the positive
                // button marks the item Verworfen, with today as execute date, and sends it to the
                // host. setCancelable(false) keeps the back key from dismissing the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(CContext.getContext())
                        .setTitle(RP.string(R.string.hinweis))
                        .setMessage(RP.string(R.string.hinweis_mn_verwerfen_1) + massnahmenItem.getMassnahme()
                                + RP.string(R.string.hinweis_mn_verwerfen_2))
                        .setPositiveButton(RP.string(R.string.verwerfen), (dialogInterface, i) -> {
                            massnahmenItem.setExecute_status("Verworfen");
                            massnahmenItem.setExecute_datum(CUtil.getDateString(Calendar.getInstance().getTime()));
                            mCallback.execute_Massnahme(massnahmenItem);
                        })
                        .setNegativeButton(RP.string(R.string.btn_abbrechen), null)
                        .setCancelable(false);
                builder.show();
            });

            if (massnahmenItem.isExecuteable())
                btn_massnahme_erledigen.setVisibility(View.VISIBLE);

            card_buttons.setVisibility(View.VISIBLE);

            // showExecute is a field, so a rebuilt view re-enters execute mode, keeping the
            // entered Qualitaet and the chosen execute date.
            if (showExecute)
                showExecute();
        }

        // Runs after all views are filled, so the required markers match the loaded values.
        checkRequiredFields();

        return rootView;
    }

    private void showExecute() {
        // The flag is set before the text is cleared, so the kommentar watcher writes the empty
        // text into Qualitaet, not Kommentar. A stored Qualitaet is therefore emptied on entering
        // execute mode, which also sets the execute date to today. A rebuilt view keeps both.
        boolean rebuilt = showExecute;
        showExecute = true;

        // The advice section is hidden and the headline and the text field's title switch to the
        // Qualitaet wording.
        layout_afh.setVisibility(View.GONE);
        headline.setText(RP.string(R.string.title_massnahme_erledigen));
        title_kommentar.setText(ControlFelder.getInstance().getAlias(FieldNames.qualitaet));
        if (!rebuilt)
            kommentar.setText("");

        // A rebuilt view parses the date already stored in the item, and a first entry takes the
        // current date.
        Date date = rebuilt ? CUtil.getDateFromString(massnahmenItem.getExecute_datum()) : Calendar.getInstance().getTime();
        execute_datum.setText(CProperties.FORMAT_DATE.format(date));
        addListenersToDateView(execute_datum);

        // Written back on every entry, so the item holds an execute date even if the picker is
        // never opened.
        massnahmenItem.setExecute_datum(CUtil.getDateString(date));

        // The done and discard card is hidden, and the relabelled save button becomes the confirm
        // action, enabled regardless of isSaveable.
        card_buttons.setVisibility(View.GONE);
        layout_execute.setVisibility(View.VISIBLE);
        btn_speichern.setText(RP.string(R.string.erledigt));
        UIEvents.setButtonEnabled(btn_speichern, true);

        // disable fields/events
        massnahme.setEnabled(false);
        dringlichkeit.setEnabled(false);
        btn_massnahme_verwerfen.setVisibility(View.GONE);

        scrollView.fullScroll(ScrollView.FOCUS_UP);

        dringlichkeit.setEnabled(false);
        UIEvents.setTextColor(dringlichkeit, R.color.gray);

    }

    /**
     * Writes a chosen value into the item only. Views are filled from the item in onCreateView
     * and, for the comment, in onResume. A Massnahme also sets Kategorie from the radio button
     * checked at that moment; for example, Umfeld checked gives Kategorie Umfeld. Each massnahme
     * branch returns after refreshing the save state and the required markers itself. The other
     * attributes reach the same refresh at the end, and an attribute not listed changes nothing
     * but gets that refresh.
     */
    public void setItemAttribute(FieldNames attribute, String value) {
        switch (attribute) {
            case massnahme:
                massnahmenItem.setMassnahme(value);

                switch (selected_radio) {
                    case R.id.radio_baum:
                        massnahmenItem.setKategorie("Baum");
                        UIEvents.setButtonEnabled(btn_speichern, massnahmenItem.isSaveable());
                        checkRequiredFields();
                        return;
                    case R.id.radio_umfeld:
                        massnahmenItem.setKategorie("Umfeld");
                        UIEvents.setButtonEnabled(btn_speichern, massnahmenItem.isSaveable());
                        checkRequiredFields();
                        return;
                    case R.id.radio_gruppe:
                        massnahmenItem.setKategorie("Gruppe");
                        UIEvents.setButtonEnabled(btn_speichern, massnahmenItem.isSaveable());
                        checkRequiredFields();
                        return;
                    default:
                        UIEvents.setButtonEnabled(btn_speichern, massnahmenItem.isSaveable());
                        checkRequiredFields();
                        return;
                }
            case dringlichkeit:
                massnahmenItem.setDringlichkeit(value);
                break;
            case firma:
                massnahmenItem.setFirma(value);
                break;
            case hoehenklasse:
                massnahmenItem.setHoehenklasse(value);
                break;
            case kommentar:
                // A chosen comment is appended to what the field shows: field "Totholz" and value
                // "Sturm" give "Totholz, Sturm", while an empty field takes the value alone. The
                // result goes to Qualitaet in execute mode and to Kommentar otherwise.
                String old = kommentar.getText().toString().trim();
                if (!old.isEmpty())
                    value = old + ", " + value;

                if (showExecute)
                    massnahmenItem.setQualitaet(value);
                else massnahmenItem.setKommentar(value);

                break;
        }

        UIEvents.setButtonEnabled(btn_speichern, massnahmenItem.isSaveable());
        checkRequiredFields();
    }

    /**
     * Stores the chosen art_b, the art_d value that CodeTables pairs with it, and the count in the
     * item. Neither the views nor the save button are updated here.
     */
    public void setArten(String baumart, int anzahl) {
        String art_d = CodeTables.getInstance().getOtherArtOf(FieldNames.art_b, baumart);

        massnahmenItem.setAnzahl(anzahl);
        massnahmenItem.setArt_b(baumart);
        massnahmenItem.setArt_d(art_d);
    }

    /**
     * Rebuilds the advice rows. A non-empty list replaces aFHItems with fresh unchecked entries,
     * and an empty list keeps the previous array. Each row is added at the same index as its
     * aFHItems entry, which the add button relies on.
     */
    private void setListAFH(List<String> symptomeList) {
        if (symptomeList.size() > 0) {
            aFHItems = new CheckBoxListItem[symptomeList.size()];

            for (int i = 0; i < symptomeList.size(); i++) {
                String symptom = symptomeList.get(i);
                aFHItems[i] = new CheckBoxListItem(symptom, false);
            }
        }

        layout_action_advice.removeAllViewsInLayout();

        for (int i = 0; i < aFHItems.length; i++) {
            final int position = i;
            CheckBoxListItem afh = aFHItems[i];

            View row = LayoutInflater.from(CContext.getContext()).inflate(R.layout.checkbox_row, null);

            CheckBox checkBox = row.findViewById(R.id.checkBox_symptome);
            TextView text = row.findViewById(R.id.text_symptome);

            // Tapping anywhere on the row toggles its checkbox, found as the row's first child.
            // The checkbox listener then updates the model.
            row.setOnClickListener(view -> {
                ViewGroup row_parent = (ViewGroup) view;

                CheckBox cBox = (CheckBox) row_parent.getChildAt(0);
                cBox.setChecked(!aFHItems[position].isChecked());
            });

            // Keeps the model in step and colours the add button red while any entry is checked.
            // Otherwise it restores the bordered background.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                aFHItems[position].setChecked(isChecked);

                boolean hasChecked = false;

                // check if at least one entry is checked and highlight the add button accordingly
                for (CheckBoxListItem afhItem : aFHItems)
                    if (afhItem.isChecked()) {
                        hasChecked = true;
                        break;
                    }

                if (hasChecked)
                    btn_add_action_advice.setBackgroundColor(RP.color(R.color.red));
                else
                    btn_add_action_advice.setBackground(RP.drawable(R.drawable.add_button_border));
            });

            row.setPadding(15, row.getPaddingTop(), 15, row.getPaddingBottom());
            text.setText(afh.getName());
            // The listener is attached before this call, so restoring a checked state also updates
            // the model and the button.
            checkBox.setChecked(afh.isChecked());
            layout_action_advice.addView(row);
        }
    }

    /**
     * Shows the advice section only when the current Massnahme has related advice entries and
     * isVisible is true. The rows are built only in that case. Lookup errors are reported through
     * ExceptionController instead of thrown.
     */
    private void setLayoutAFH(boolean isVisible) {
        try {
            List<String> afh = CodeTables.getInstance().getAllStringValuesRelation(FieldNames.massnahme_afh, massnahmenItem.getMassnahme());
            if (afh.size() > 0) {
                if (isVisible)
                    setListAFH(afh);

                UIEvents.setViewVisible(layout_afh, isVisible);
            } else UIEvents.setViewVisible(layout_afh, false);
        } catch (Exception e) {
            ExceptionController.showException(e);
        }
    }

    /**
     * Marks each field that ControlFelder lists as required and whose shown text is empty. The
     * single comment view serves both qualitaet and kommentar, so either setting marks it. Group
     * fields are checked only for a non-Einzelbaum selection whose item has no coordinates.
     */
    private void checkRequiredFields() {
        if (ControlFelder.getInstance().isRequiredField(FieldNames.massnahme))
            UIEvents.setRequiredView(massnahme, massnahme.getText().toString().isEmpty());

        if (ControlFelder.getInstance().isRequiredField(FieldNames.dringlichkeit))
            UIEvents.setRequiredView(dringlichkeit, dringlichkeit.getText().toString().isEmpty());

        if (ControlFelder.getInstance().isRequiredField(FieldNames.firma))
            UIEvents.setRequiredView(firma, firma.getText().toString().isEmpty());

        if (ControlFelder.getInstance().isRequiredField(FieldNames.qualitaet))
            UIEvents.setRequiredView(kommentar, kommentar.getText().toString().isEmpty());

        if (ControlFelder.getInstance().isRequiredField(FieldNames.kommentar))
            UIEvents.setRequiredView(kommentar, kommentar.getText().toString().isEmpty());

        if (!CSelectedBaum.getInstance().isEinzelbaum()) {
            if (massnahmenItem.hasCoordinates() == false) {
                if (ControlFelder.getInstance().isRequiredField(FieldNames.art_b))
                    UIEvents.setRequiredView(art_b, art_b.getText().toString().isEmpty());

                if (ControlFelder.getInstance().isRequiredField(FieldNames.art_d))
                    UIEvents.setRequiredView(art_d, art_d.getText().toString().isEmpty());

                if (ControlFelder.getInstance().isRequiredField(FieldNames.hoehenklasse))
                    UIEvents.setRequiredView(hoehenklasse, hoehenklasse.getText().toString().isEmpty());

                if (ControlFelder.getInstance().isRequiredField(FieldNames.markierung))
                    UIEvents.setRequiredView(markierung, markierung.getText().toString().isEmpty());
            }
        }
    }

    /**
     * On click, opens a date picker at the date shown in the view, falling back to the current
     * date when the text does not parse with FORMAT_DATE. The latest pickable date is today at
     * 23:59:59, so future days are blocked while today stays selectable.
     */
    private void addListenersToDateView(TextView dateTV) {
        DatePickerDialog.OnDateSetListener date = new ListOnDateSetListener(dateTV);

        dateTV.setOnClickListener(view -> {
            Calendar c = Calendar.getInstance();
            CProperties.FORMAT_DATE.setCalendar(c);

            try {
                c.setTime(CProperties.FORMAT_DATE.parse(((TextView) view).getText().toString()));
            } catch (ParseException ignored) {
            }

            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog dpDialog = new DatePickerDialog(CContext.getContext(), date, year, month, day);
            DatePicker picker = dpDialog.getDatePicker();

            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 23);
            today.set(Calendar.MINUTE, 59);
            today.set(Calendar.SECOND, 59);

            picker.setMaxDate(today.getTimeInMillis());
            dpDialog.show();
        });
    }

    /**
     * Shows the picked date in FORMAT_DATE and stores it in the item in the CUtil.getDateString
     * form. As an inner class, it writes to the fragment's current item.
     */
    class ListOnDateSetListener implements DatePickerDialog.OnDateSetListener {

        TextView date;

        ListOnDateSetListener(TextView date) {
            this.date = date;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // Calendar.getInstance keeps the current time of day, and only year, month and day are
            // replaced. The month is zero-based, as DatePicker delivers it.
            Calendar newDate = Calendar.getInstance();
            newDate.set(year, month, dayOfMonth);
            String sqliteDate = CUtil.getDateString(newDate.getTime());
            date.setText(CProperties.FORMAT_DATE.format(newDate.getTime()));
            massnahmenItem.setExecute_datum(sqliteDate);
        }
    }
}
