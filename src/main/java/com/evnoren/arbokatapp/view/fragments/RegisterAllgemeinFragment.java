/*
 * Shows and edits the general data of the object held by the CSelectedBaum singleton: number and
 * plakette, art, four measurements and nine configurable alg fields. The ControlFelder singleton
 * supplies labels, decides which alg rows are active, whether each one is typed in or picked from
 * a list, and which fields are required. onCreateView binds the views and sets titles and click
 * handlers once. onResume then calls loadData, which fills the values (setText) and wires the alg
 * fields (initAlgFelder). Changes leave only through mCallback on the host activity, and
 * old_Attributes keeps the last known values so that only real edits are sent on.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.tables.ControlFelder;
import com.evnoren.arbokatapp.view.ArbokatEditText;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds view references that are set in onCreateView and reused on every refresh, plus the
 * change-tracking state that the alg focus listeners share.
 */
public class RegisterAllgemeinFragment extends Fragment {
    //Layout
    private LinearLayout layout_baumart, layout_baumdaten, layout_button_arten, layout_alg01;
    /**
     * These rows, together with layout_alg01 above, hold one row per alg field. setText sets each
     * row to VISIBLE or GONE according to ControlFelder.isAktiv.
     */
    private LinearLayout layout_alg02, layout_alg03, layout_alg04, layout_alg05, layout_alg06, layout_alg07;
    private LinearLayout layout_alg08, layout_alg09;

    //TextView
    private TextView title_dm_krone, title_dm_stamm, title_um_stamm, title_alg01, title_alg02, title_alg03,
            title_alg04, title_alg05, title_alg06, title_alg07, title_alg08, title_alg09;

    /**
     * Displays the combined number and plakette text. A click opens the code value picker for
     * FieldNames.nummer.
     */
    private TextView nummer;
    private TextView art_b, art_d;
    /**
     * The _m and _cm views are unit labels. setText makes them INVISIBLE rather than GONE when the
     * value is empty or 0, so the row keeps its layout.
     */
    private TextView hoehe, kronen_dm, kronen_dm_m, durchmesser, durchmesser_cm, umfang, umfang_cm;

    //Button
    private Button button_add_art;

    //EditText
    private ArbokatEditText alg01, alg02, alg03, alg04, alg05, alg06, alg07, alg08, alg09;

    //intern
    private final Map<FieldNames, Object> old_Attributes = new HashMap<>();

    /**
     * The host activity, cast in onAttach. Every pick, update and measurement dialog request goes
     * through it, so it must be set before any listener fires.
     */
    private FragmentListenersMA mCallback;

    /**
     * Wraps all the alg rows. It is hidden when no alg field is active.
     */
    private CardView card_alg;
    /**
     * One watcher instance, created lazily in setListeners and shared by all editable alg fields.
     * Each call re-runs checkRequiredFields.
     */
    private TextWatcher requiredWatcher;

    /**
     * Takes no arguments. All data is read from the singletons when the fragment resumes.
     */
    public static RegisterAllgemeinFragment newInstance() {
        return new RegisterAllgemeinFragment();
    }

    /**
     * The host must be a MainActivity. Any other context fails the cast, and the
     * ClassCastException is rethrown with the context's description in the message.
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

    /**
     * Reloads from CSelectedBaum every time the fragment becomes visible, so the displayed values
     * follow whatever the singleton holds at that moment.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    /**
     * Binds every view first, because setTitle, setClickListener and checkPermission all
     * dereference these fields. Values are not filled here; that happens later in onResume through
     * loadData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_allgemein, null);
        // Inflate the layout for this fragment

        title_dm_krone = view.findViewById(R.id.title_dm_krone);
        title_dm_stamm = view.findViewById(R.id.title_dm_stamm);
        title_um_stamm = view.findViewById(R.id.title_um_stamm);
        title_alg01 = view.findViewById(R.id.title_alg01);
        title_alg02 = view.findViewById(R.id.title_alg02);
        title_alg03 = view.findViewById(R.id.title_alg03);
        title_alg04 = view.findViewById(R.id.title_alg04);
        title_alg05 = view.findViewById(R.id.title_alg05);
        title_alg06 = view.findViewById(R.id.title_alg06);
        title_alg07 = view.findViewById(R.id.title_alg07);
        title_alg08 = view.findViewById(R.id.title_alg08);
        title_alg09 = view.findViewById(R.id.title_alg09);


        nummer = view.findViewById(R.id.nummer);

        art_b = view.findViewById(R.id.art_b);
        art_d = view.findViewById(R.id.art_d);

        hoehe = view.findViewById(R.id.hoehe);
        kronen_dm = view.findViewById(R.id.kronen_dm);
        kronen_dm_m = view.findViewById(R.id.kronen_dm_m);
        durchmesser = view.findViewById(R.id.durchmesser);
        durchmesser_cm = view.findViewById(R.id.durchmesser_cm);
        umfang = view.findViewById(R.id.umfang);
        umfang_cm = view.findViewById(R.id.umfang_cm);

        button_add_art = view.findViewById(R.id.button_add_art);

        alg01 = view.findViewById(R.id.alg01);
        alg02 = view.findViewById(R.id.alg02);
        alg03 = view.findViewById(R.id.alg03);
        alg04 = view.findViewById(R.id.alg04);
        alg05 = view.findViewById(R.id.alg05);
        alg06 = view.findViewById(R.id.alg06);
        alg07 = view.findViewById(R.id.alg07);
        alg08 = view.findViewById(R.id.alg08);
        alg09 = view.findViewById(R.id.alg09);

        layout_baumart = view.findViewById(R.id.layout_baumart);
        layout_baumdaten = view.findViewById(R.id.layout_baumdaten);
        card_alg = view.findViewById(R.id.card_alg);
        layout_button_arten = view.findViewById(R.id.layout_button_arten);

        layout_alg01 = view.findViewById(R.id.layout_alg01);
        layout_alg02 = view.findViewById(R.id.layout_alg02);
        layout_alg03 = view.findViewById(R.id.layout_alg03);
        layout_alg04 = view.findViewById(R.id.layout_alg04);
        layout_alg05 = view.findViewById(R.id.layout_alg05);
        layout_alg06 = view.findViewById(R.id.layout_alg06);
        layout_alg07 = view.findViewById(R.id.layout_alg07);
        layout_alg08 = view.findViewById(R.id.layout_alg08);
        layout_alg09 = view.findViewById(R.id.layout_alg09);

        // Titles depend only on configuration, not on the selected object, so they can be set
        // before any data exists.
        setTitle();
        setClickListener();
        checkPermission();
        return view;
    }

    /**
     * Does nothing when there is no selected instance or it has no graphic, and the views keep
     * their previous content. setText runs before initAlgFelder, so the alg texts are already
     * filled when their listeners are attached.
     */
    public void loadData() {
        if (null != CSelectedBaum.getInstance() && null != CSelectedBaum.getInstance().getGraphic()) {
            setText();
            initAlgFelder();
        }
    }

    /**
     * Copies the configured alias of each field into its title view.
     */
    private void setTitle() {
        ControlFelder controlFelder = ControlFelder.getInstance(); // Laden der Konfiguration
        title_dm_krone.setText(controlFelder.getAlias(FieldNames.kronen_dm));
        title_dm_stamm.setText(controlFelder.getAlias(FieldNames.durchmesser));
        title_um_stamm.setText(controlFelder.getAlias(FieldNames.umfang));
        title_alg01.setText(controlFelder.getAlias(FieldNames.alg01));
        title_alg02.setText(controlFelder.getAlias(FieldNames.alg02));
        title_alg03.setText(controlFelder.getAlias(FieldNames.alg03));
        title_alg04.setText(controlFelder.getAlias(FieldNames.alg04));
        title_alg05.setText(controlFelder.getAlias(FieldNames.alg05));
        title_alg06.setText(controlFelder.getAlias(FieldNames.alg06));
        title_alg07.setText(controlFelder.getAlias(FieldNames.alg07));
        title_alg08.setText(controlFelder.getAlias(FieldNames.alg08));
        title_alg09.setText(controlFelder.getAlias(FieldNames.alg09));
    }

    /**
     * Fills every value view from CSelectedBaum and then re-evaluates the required markers.
     * Inactive alg rows are hidden, and their text is left untouched.
     */
    private void setText() {
        ControlFelder controlFelder = ControlFelder.getInstance(); // Laden der Konfiguration

        // The raw number string and plakette are stored before formatting, so later comparisons in
        // old_Attributes use the unformatted values.
        String text = CUtil.getStringRepresentationOfInt(CSelectedBaum.getInstance().getNummer());
        String plakette = CSelectedBaum.getInstance().getPlakette();
        old_Attributes.put(FieldNames.nummer, text);
        old_Attributes.put(FieldNames.plakette, plakette);

        // Combination rules: number "12" with plakette "A7" gives "12 - A7". "12" with no plakette
        // gives "12". No number with "A7" gives "A7". When both are empty, the two aliases are
        // joined with " - " as a placeholder.
        if (text.isEmpty() && plakette.isEmpty()) {
            text = controlFelder.getAlias(FieldNames.nummer) + " - " + controlFelder.getAlias(FieldNames.plakette);
        } else {
            if (!TextUtils.isEmpty(plakette) && !text.isEmpty())
                text += " - " + plakette;
            else if (text.isEmpty())
                text = plakette;
        }

        nummer.setText(text);

        // A height of 0 is treated like no value. Otherwise the unit is appended, and a span from
        // text.length() to text.length()+2 shrinks " m" to 70%. For example, 15 gives "15 m", with
        // the span covering indexes 2 to 4.
        text = CUtil.getStringRepresentationOfInt(CSelectedBaum.getInstance().getHoehe());
        if (!text.isEmpty() && !text.equals("0")) {
            UIEvents.setTextColor(hoehe, R.color.black);
            SpannableString hoehe_sp = new SpannableString(text + " m");
            hoehe_sp.setSpan(new RelativeSizeSpan(0.7f), text.length(), text.length() + 2, 0);
            hoehe.setText(hoehe_sp);
        } else {
            // In the empty case, the text size is set in pixels from a dimension resource and the
            // colour turns gray before the text is cleared.
            hoehe.setTextSize(TypedValue.COMPLEX_UNIT_PX, CContext.getContext().getResources().getDimension(R.dimen.title_text_size_medium_hard));
            UIEvents.setTextColor(hoehe, R.color.gray);
            hoehe.setText("");
        }

        // Crown diameter, diameter and circumference follow the same rule: an empty value or "0"
        // clears the text and hides the unit label.
        text = CUtil.getStringRepresentationOfInt(CSelectedBaum.getInstance().getKronendurchmesser());
        if (!text.isEmpty() && !text.equals("0")) {
            kronen_dm.setText(text);
            kronen_dm_m.setVisibility(View.VISIBLE);
        } else {
            kronen_dm.setText("");
            kronen_dm_m.setVisibility(View.INVISIBLE);
        }

        text = CUtil.getStringRepresentationOfInt(CSelectedBaum.getInstance().getDurchmesser());
        if (!text.isEmpty() && !text.equals("0")) {
            durchmesser.setText(text);
            durchmesser_cm.setVisibility(View.VISIBLE);
        } else {
            durchmesser.setText("");
            durchmesser_cm.setVisibility(View.INVISIBLE);
        }

        text = CUtil.getStringRepresentationOfInt(CSelectedBaum.getInstance().getUmfang());
        if (!text.isEmpty() && !text.equals("0")) {
            umfang.setText(text);
            umfang_cm.setVisibility(View.VISIBLE);
        } else {
            umfang.setText("");
            umfang_cm.setVisibility(View.INVISIBLE);
        }

        // A single object shows both art names, falling back to their aliases when empty, and
        // hides the add-art button. A group shows its category and a count summary instead.
        if (CSelectedBaum.getInstance().isEinzelbaum()) {
            layout_button_arten.setVisibility(View.GONE);

            text = CSelectedBaum.getInstance().getpArt_botanisch();
            if (text.isEmpty())
                art_b.setText(controlFelder.getAlias(FieldNames.art_b));
            else
                art_b.setText(text);

            text = CSelectedBaum.getInstance().getpArt_deutsch();
            if (text.isEmpty())
                art_d.setText(controlFelder.getAlias(FieldNames.art_d));
            else
                art_d.setText(text);
        } else {
            // For a group, a count of -1 is shown as 0. With one object the singular resource
            // string is used, otherwise the plural. The result is "<count> <word> auf <area> m²",
            // with the area formatted by CUtil to two decimals.
            art_b.setText(CSelectedBaum.getInstance().getCategory().toString());//botanischer Name = Alias
            int anzahl = CSelectedBaum.getInstance().getBaum_Anzahl();
            if (anzahl == -1) anzahl = 0;
            text = CUtil.formatNumberWithTwoDecimals(CSelectedBaum.getInstance().getArea_gis());
            text = anzahl + " ".concat(anzahl == 1 ? RP.string(R.string.baum) : RP.string(R.string.baeume)).concat(" auf ").concat(text).concat(" m²");
            art_d.setText(text);
            // Only editors get the add-art button. A click opens the code value picker for
            // FieldNames.arten with an empty preset.
            if (CurrentUser.getInstance().isEditor()) {
                layout_button_arten.setVisibility(View.VISIBLE);
                button_add_art.setOnClickListener(v -> {
                    mCallback.showCodeValues(FieldNames.arten, "");
                });
            }
        }


        // Set to true as soon as any alg field is active, and used below to show or hide the whole
        // card.
        boolean alg_top_visible = false;
        if (controlFelder.isAktiv(FieldNames.alg01)) {
            alg01.setText(CSelectedBaum.getInstance().getAlg01());
            alg_top_visible = true;
            layout_alg01.setVisibility(View.VISIBLE);
        } else {
            layout_alg01.setVisibility(View.GONE);
        }

        if (controlFelder.isAktiv(FieldNames.alg02)) {
            alg02.setText(CSelectedBaum.getInstance().getAlg02());
            alg_top_visible = true;
            layout_alg02.setVisibility(View.VISIBLE);
        } else {
            layout_alg02.setVisibility(View.GONE);
        }

        if (controlFelder.isAktiv(FieldNames.alg03)) {
            alg03.setText(CSelectedBaum.getInstance().getAlg03());
            alg_top_visible = true;
            layout_alg03.setVisibility(View.VISIBLE);
        } else {
            layout_alg03.setVisibility(View.GONE);
        }

        if (controlFelder.isAktiv(FieldNames.alg04)) {
            alg04.setText(CSelectedBaum.getInstance().getAlg04());
            alg_top_visible = true;
            layout_alg04.setVisibility(View.VISIBLE);
        } else {
            layout_alg04.setVisibility(View.GONE);
        }

        if (controlFelder.isAktiv(FieldNames.alg05)) {
            alg05.setText(CSelectedBaum.getInstance().getAlg05());
            alg_top_visible = true;
            layout_alg05.setVisibility(View.VISIBLE);
        } else {
            layout_alg05.setVisibility(View.GONE);
        }

        if (controlFelder.isAktiv(FieldNames.alg06)) {
            alg06.setText(CSelectedBaum.getInstance().getAlg06());
            alg_top_visible = true;
            layout_alg06.setVisibility(View.VISIBLE);
        } else {
            layout_alg06.setVisibility(View.GONE);
        }

        if (controlFelder.isAktiv(FieldNames.alg07)) {
            alg07.setText(CSelectedBaum.getInstance().getAlg07());
            alg_top_visible = true;
            layout_alg07.setVisibility(View.VISIBLE);
        } else {
            layout_alg07.setVisibility(View.GONE);
        }

        if (controlFelder.isAktiv(FieldNames.alg08)) {
            alg08.setText(CSelectedBaum.getInstance().getAlg08());
            alg_top_visible = true;
            layout_alg08.setVisibility(View.VISIBLE);
        } else {
            layout_alg08.setVisibility(View.GONE);
        }

        if (controlFelder.isAktiv(FieldNames.alg09)) {
            alg09.setText(CSelectedBaum.getInstance().getAlg09());
            alg_top_visible = true;
            layout_alg09.setVisibility(View.VISIBLE);
        } else {
            layout_alg09.setVisibility(View.GONE);
        }

        // With no active alg field, the card is GONE, so no empty frame remains.
        if (alg_top_visible) card_alg.setVisibility(View.VISIBLE);
        else card_alg.setVisibility(View.GONE);

        // Must run last, because it reads the texts that were just written to the views.
        checkRequiredFields();
    }

    /**
     * Each handler closes the keyboard before delegating to the activity, so an open keyboard from
     * an alg field does not stay over the picker or dialog.
     */
    private void setClickListener() {
        nummer.setOnClickListener(UIEvents.addOnClickListener(v -> {
            UIEvents.closeKeyboard(nummer);
            mCallback.showCodeValues(FieldNames.nummer, nummer.getText().toString());
        }));

        // Only single objects open the art picker here. For groups the click does nothing, and
        // arten are added through button_add_art instead.
        layout_baumart.setOnClickListener(UIEvents.addOnClickListener(v -> {
            UIEvents.closeKeyboard(nummer);
            if (CSelectedBaum.getInstance().isEinzelbaum()) {
                mCallback.showCodeValues(FieldNames.art_b, art_b.getText().toString());
            }
        }));

        // The array order is fixed as height, crown diameter, diameter, circumference. The
        // receiving dialog gets the values by position, so reordering would mix them up.
        layout_baumdaten.setOnClickListener(UIEvents.addOnClickListener(v -> {
            UIEvents.closeKeyboard(nummer);
            int values[] = new int[4];
            values[0] = CSelectedBaum.getInstance().getHoehe();
            values[1] = CSelectedBaum.getInstance().getKronendurchmesser();
            values[2] = CSelectedBaum.getInstance().getDurchmesser();
            values[3] = CSelectedBaum.getInstance().getUmfang();
            mCallback.prepareAuswahlBaumdatenFragment(values);
        }));
    }

    /**
     * For each alg field, configuration chooses between free text and a picker. Editable fields
     * record their current value as the baseline for change detection and get the edit listeners.
     * Picker fields are made non-focusable so no keyboard opens, and a click sends the current
     * text to showCodeValues. Because this runs on every resume, it also resets the baselines.
     */
    private void initAlgFelder() {
        ControlFelder controlFelder = ControlFelder.getInstance();

        if (controlFelder.isEditText(FieldNames.alg01)) {
            old_Attributes.put(FieldNames.alg01, CSelectedBaum.getInstance().getAlg01());
            UIEvents.checkView(alg01);
            setListeners(alg01, FieldNames.alg01);
        } else {
            // Without focus, the field cannot be typed into. The click listener below becomes the
            // only way to change it.
            alg01.setFocusable(false);
            alg01.setCursorVisible(false);
            alg01.setClickable(true);

            alg01.setOnClickListener(UIEvents.addOnClickListener(v -> {
                UIEvents.closeKeyboard(v);
                mCallback.showCodeValues(FieldNames.alg01, alg01.getText().toString());
            }));
        }

        if (controlFelder.isEditText(FieldNames.alg02)) {
            old_Attributes.put(FieldNames.alg02, CSelectedBaum.getInstance().getAlg02());
            UIEvents.checkView(alg02);
            setListeners(alg02, FieldNames.alg02);
        } else {
            alg02.setFocusable(false);
            alg02.setCursorVisible(false);
            alg02.setClickable(true);

            alg02.setOnClickListener(UIEvents.addOnClickListener(v -> {
                UIEvents.closeKeyboard(nummer);
                mCallback.showCodeValues(FieldNames.alg02, alg02.getText().toString());
            }));
        }

        if (controlFelder.isEditText(FieldNames.alg03)) {
            old_Attributes.put(FieldNames.alg03, CSelectedBaum.getInstance().getAlg03());
            UIEvents.checkView(alg03);
            setListeners(alg03, FieldNames.alg03);
        } else {
            alg03.setFocusable(false);
            alg03.setCursorVisible(false);
            alg03.setClickable(true);

            alg03.setOnClickListener(UIEvents.addOnClickListener(v -> {
                UIEvents.closeKeyboard(nummer);
                mCallback.showCodeValues(FieldNames.alg03, alg03.getText().toString());
            }));
        }
        if (controlFelder.isEditText(FieldNames.alg04)) {
            old_Attributes.put(FieldNames.alg04, CSelectedBaum.getInstance().getAlg04());
            UIEvents.checkView(alg04);
            setListeners(alg04, FieldNames.alg04);
        } else {
            alg04.setFocusable(false);
            alg04.setCursorVisible(false);
            alg04.setClickable(true);

            alg04.setOnClickListener(UIEvents.addOnClickListener(v -> {
                UIEvents.closeKeyboard(nummer);
                mCallback.showCodeValues(FieldNames.alg04, alg04.getText().toString());
            }));
        }
        if (controlFelder.isEditText(FieldNames.alg05)) {
            old_Attributes.put(FieldNames.alg05, CSelectedBaum.getInstance().getAlg05());
            UIEvents.checkView(alg05);
            setListeners(alg05, FieldNames.alg05);
        } else {
            alg05.setFocusable(false);
            alg05.setCursorVisible(false);
            alg05.setClickable(true);

            alg05.setOnClickListener(UIEvents.addOnClickListener(v -> {
                UIEvents.closeKeyboard(nummer);
                mCallback.showCodeValues(FieldNames.alg05, alg05.getText().toString());
            }));
        }
        if (controlFelder.isEditText(FieldNames.alg06)) {
            old_Attributes.put(FieldNames.alg06, CSelectedBaum.getInstance().getAlg06());
            UIEvents.checkView(alg06);
            setListeners(alg06, FieldNames.alg06);
        } else {
            alg06.setFocusable(false);
            alg06.setCursorVisible(false);
            alg06.setClickable(true);

            alg06.setOnClickListener(UIEvents.addOnClickListener(v -> {
                UIEvents.closeKeyboard(nummer);
                mCallback.showCodeValues(FieldNames.alg06, alg06.getText().toString());
            }));
        }
        if (controlFelder.isEditText(FieldNames.alg07)) {
            old_Attributes.put(FieldNames.alg07, CSelectedBaum.getInstance().getAlg07());
            UIEvents.checkView(alg07);
            setListeners(alg07, FieldNames.alg07);
        } else {
            alg07.setFocusable(false);
            alg07.setCursorVisible(false);
            alg07.setClickable(true);

            alg07.setOnClickListener(UIEvents.addOnClickListener(v -> {
                UIEvents.closeKeyboard(nummer);
                mCallback.showCodeValues(FieldNames.alg07, alg07.getText().toString());
            }));
        }
        if (controlFelder.isEditText(FieldNames.alg08)) {
            old_Attributes.put(FieldNames.alg08, CSelectedBaum.getInstance().getAlg08());
            UIEvents.checkView(alg08);
            setListeners(alg08, FieldNames.alg08);
        } else {
            alg08.setFocusable(false);
            alg08.setCursorVisible(false);
            alg08.setClickable(true);

            alg08.setOnClickListener(UIEvents.addOnClickListener(v -> {
                UIEvents.closeKeyboard(nummer);
                mCallback.showCodeValues(FieldNames.alg08, alg08.getText().toString());
            }));
        }
        if (controlFelder.isEditText(FieldNames.alg09)) {
            old_Attributes.put(FieldNames.alg09, CSelectedBaum.getInstance().getAlg09());
            UIEvents.checkView(alg09);
            setListeners(alg09, FieldNames.alg09);
        } else {
            alg09.setFocusable(false);
            alg09.setCursorVisible(false);
            alg09.setClickable(true);

            alg09.setOnClickListener(UIEvents.addOnClickListener(v -> {
                UIEvents.closeKeyboard(nummer);
                mCallback.showCodeValues(FieldNames.alg09, alg09.getText().toString());
            }));
        }
    }

    /**
     * Marks each field as required and empty through UIEvents.setRequiredView. It runs after
     * setText and after every text change in an editable alg field.
     */
    private void checkRequiredFields() {
        ControlFelder controlFelder = ControlFelder.getInstance();

        boolean isEmpty = false;
        // Only one of number and plakette is checked. Plakette counts only when the number is not
        // required, and a missing number is signalled by getNummer() returning -1.
        if (ControlFelder.getInstance().isRequiredField(FieldNames.nummer)) {
            if (CSelectedBaum.getInstance().getNummer() == -1)
                isEmpty = true;
        } else if (ControlFelder.getInstance().isRequiredField(FieldNames.plakette)) {
            isEmpty = CSelectedBaum.getInstance().getPlakette().isEmpty();
        }
        UIEvents.setRequiredView(nummer, isEmpty);
        // For the art fields, the alias placeholder written by setText is meant to count as empty,
        // just like an empty string.
        UIEvents.setRequiredView(art_b, ControlFelder.getInstance().isRequiredField(FieldNames.art_b) && (art_b.getText().toString().isEmpty() || art_b.getText().equals(controlFelder.getAlias(FieldNames.art_b))));
        UIEvents.setRequiredView(art_d, ControlFelder.getInstance().isRequiredField(FieldNames.art_d) && (art_d.getText().toString().isEmpty() || art_d.getText().equals(controlFelder.getAlias(FieldNames.art_d))));
        // The measurement views are blank for 0, so a required value of 0 is marked just like a
        // missing one.
        UIEvents.setRequiredView(hoehe, ControlFelder.getInstance().isRequiredField(FieldNames.hoehe) && hoehe.getText().toString().isEmpty());
        UIEvents.setRequiredView(kronen_dm, ControlFelder.getInstance().isRequiredField(FieldNames.kronen_dm) && kronen_dm.getText().toString().isEmpty());
        UIEvents.setRequiredView(durchmesser, ControlFelder.getInstance().isRequiredField(FieldNames.durchmesser) && durchmesser.getText().toString().isEmpty());
        UIEvents.setRequiredView(umfang, ControlFelder.getInstance().isRequiredField(FieldNames.umfang) && umfang.getText().toString().isEmpty());
        UIEvents.setRequiredView(alg01, ControlFelder.getInstance().isRequiredField(FieldNames.alg01) && alg01.getText().toString().isEmpty());
        UIEvents.setRequiredView(alg02, ControlFelder.getInstance().isRequiredField(FieldNames.alg02) && alg02.getText().toString().isEmpty());
        UIEvents.setRequiredView(alg03, ControlFelder.getInstance().isRequiredField(FieldNames.alg03) && alg03.getText().toString().isEmpty());
        UIEvents.setRequiredView(alg04, ControlFelder.getInstance().isRequiredField(FieldNames.alg04) && alg04.getText().toString().isEmpty());
        UIEvents.setRequiredView(alg05, ControlFelder.getInstance().isRequiredField(FieldNames.alg05) && alg05.getText().toString().isEmpty());
        UIEvents.setRequiredView(alg06, ControlFelder.getInstance().isRequiredField(FieldNames.alg06) && alg06.getText().toString().isEmpty());
        UIEvents.setRequiredView(alg07, ControlFelder.getInstance().isRequiredField(FieldNames.alg07) && alg07.getText().toString().isEmpty());
        UIEvents.setRequiredView(alg08, ControlFelder.getInstance().isRequiredField(FieldNames.alg08) && alg08.getText().toString().isEmpty());
        UIEvents.setRequiredView(alg09, ControlFelder.getInstance().isRequiredField(FieldNames.alg09) && alg09.getText().toString().isEmpty());
    }

    /**
     * Passes the number view and the two clickable layouts to UIEvents.checkView once, when the
     * view is created.
     */
    private void checkPermission() {
        UIEvents.checkView(nummer);
        UIEvents.checkView(layout_baumart);
        UIEvents.checkView(layout_baumdaten);
    }

    /**
     * Wires an editable alg field. Enter and any editor action close the keyboard, input is
     * limited by UIEvents.getInputFilter(255), and losing focus commits the value. The shared
     * watcher keeps the required markers current while the user types.
     */
    private void setListeners(EditText editText, FieldNames name) {
        // Consuming Enter keeps it from reaching the field, so no line break is inserted.
        editText.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                UIEvents.closeKeyboard(editText);
                return true;
            }
            return false;
        });
        editText.setFilters(UIEvents.getInputFilter(255));
        editText.setOnEditorActionListener((v, actionId, event) -> {
            UIEvents.closeKeyboard(editText);
            return true;
        });
        // Commits only on focus loss and only when the trimmed text differs from the baseline. For
        // example, with a baseline of "abc", typing " abc " sends nothing. Typing "abd" updates
        // the baseline and calls updateValue.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                String text = editText.getText().toString().trim();
                // wurde der Text geändert
                if (text.equals(old_Attributes.get(name)))
                    return;
                else
                    old_Attributes.put(name, text);
                // An empty number is sent as null rather than "", while other fields pass the
                // empty string through.
                if (name == FieldNames.nummer && text.equals("")) text = null;
                mCallback.updateValue(name, text);
            }
        });
        // Created once and reused, so every field refers to the same object and the removal below
        // can find it.
        if (requiredWatcher == null) requiredWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkRequiredFields();
            }

        };
        // initAlgFelder runs on every resume. Removing before adding keeps the watcher registered
        // only once per field instead of once per resume.
        editText.removeTextChangedListener(requiredWatcher);
        editText.addTextChangedListener(requiredWatcher);
    }
}
