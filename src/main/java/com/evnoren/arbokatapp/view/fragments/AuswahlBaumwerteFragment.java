/*
 * Lets the user set four tree measurements on number pickers and hands them back to the host. The
 * values arrive as an int array in the arguments, in the order height, crown diameter, diameter,
 * circumference. The save button returns them in the same order through oAS_BaumwerteFragment.
 * Each picker reacts both to wheel changes and to typed text, and both routes go through
 * onValueChanged. That method marks empty required fields and keeps diameter and circumference
 * linked, so changing one recomputes the other. Titles and required flags come from ControlFelder.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.tables.ControlFelder;

public class AuswahlBaumwerteFragment extends Fragment {
    private FragmentListenersMA mCallback;
    /**
     * Initial values from the arguments: index 0 height, 1 crown diameter, 2 diameter, 3
     * circumference; getValueForPicker turns -1 into 0 for display.
     */
    private int values[];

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
        // Without arguments values stays null, so the first index in onCreateView throws; the
        // catch there logs it and returns the view with only the header and titles set.
        if (getArguments() != null) {
            values = getArguments().getIntArray("values");
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.auswahl_baumwerte, container, false);

        try {
            TextView header = view.findViewById(R.id.header_txt);
            header.setText(RP.string(R.string.title_baumwerte));

            TextView title_hoehe = view.findViewById(R.id.title_hoehe);
            TextView title_kronen_dm = view.findViewById(R.id.title_kronen_dm);
            TextView title_durchmesser = view.findViewById(R.id.title_durchmesser);
            TextView title_umfang = view.findViewById(R.id.title_umfang);

            final NumberPicker picker_hoehe = view.findViewById(R.id.numberpicker_hoehe);
            final NumberPicker picker_kd = view.findViewById(R.id.numberpicker_kd);
            final NumberPicker picker_durchmesser = view.findViewById(R.id.numberpicker_durchmesser);
            final NumberPicker picker_umfang = view.findViewById(R.id.numberpicker_umfang);
            final Button btn_save = view.findViewById(R.id.button_speichern);

            title_hoehe.setText(ControlFelder.getInstance().getAlias(FieldNames.hoehe));
            title_kronen_dm.setText(ControlFelder.getInstance().getAlias(FieldNames.kronen_dm));
            title_durchmesser.setText(ControlFelder.getInstance().getAlias(FieldNames.durchmesser));
            title_umfang.setText(ControlFelder.getInstance().getAlias(FieldNames.umfang));

            //check for empty entries
            if(values[0] <= 0){
                // Both 0 and -1 count as empty here. The title is marked only when ControlFelder
                // lists the field as required, and non-empty fields are left as the layout draws
                // them.
                UIEvents.setRequiredView(title_hoehe, ControlFelder.getInstance().isRequiredField(FieldNames.hoehe));
            }
            if(values[1] <= 0){
                UIEvents.setRequiredView(title_kronen_dm, ControlFelder.getInstance().isRequiredField(FieldNames.kronen_dm));
            }
            if(values[2] <= 0){
                UIEvents.setRequiredView(title_durchmesser, ControlFelder.getInstance().isRequiredField(FieldNames.durchmesser));
            }
            if(values[3] <= 0){
                UIEvents.setRequiredView(title_umfang, ControlFelder.getInstance().isRequiredField(FieldNames.umfang));
            }

            // A stored -1 lies below every minimum of 0, so it goes through getValueForPicker
            // before reaching any picker.
            picker_hoehe.setMinValue(0);
            picker_hoehe.setMaxValue(150);
            picker_hoehe.setValue(getValueForPicker(values[0]));

            picker_kd.setMinValue(0);
            picker_kd.setMaxValue(50);
            picker_kd.setValue(getValueForPicker(values[1]));

            picker_durchmesser.setMinValue(0);
            picker_durchmesser.setMaxValue(1500);
            picker_durchmesser.setValue(getValueForPicker(values[2]));

            picker_umfang.setMinValue(0);
            picker_umfang.setMaxValue(4712);
            picker_umfang.setValue(getValueForPicker(values[3]));

            final LinearLayout layout_hoehe = view.findViewById(R.id.layout_hoehe);
            // Tapping anywhere on a row hands focus and a click to its picker, so the whole row
            // acts as the control; the three rows below do the same.
            layout_hoehe.setOnClickListener(view1 -> {
                picker_hoehe.requestFocus();
                picker_hoehe.performClick();
            });

            final LinearLayout layout_kd = view.findViewById(R.id.layout_kronen_d);
            layout_kd.setOnClickListener(view1 -> {
                picker_kd.requestFocus();
                picker_kd.performClick();
            });

            final LinearLayout layout_durchmesser= view.findViewById(R.id.layout_durchmesser);
            layout_durchmesser.setOnClickListener(view1 -> {
                picker_durchmesser.requestFocus();
                picker_durchmesser.performClick();
            });

            final LinearLayout layout_umfang= view.findViewById(R.id.layout_umfang);
            layout_umfang.setOnClickListener(view1 -> {
                picker_umfang.requestFocus();
                picker_umfang.performClick();
            });

            // Height has no linked field, so its own picker and title are passed as the links and
            // onValueChanged only updates the required mark.
            picker_hoehe.setOnValueChangedListener((numberPicker, oldval, newval) -> {
                onValueChanged(FieldNames.hoehe, picker_hoehe, title_hoehe, title_hoehe, oldval, newval);
            });
            ((EditText)picker_hoehe.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"))).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                // The watcher sits on the picker's internal text field, looked up by the system id
                // numberpicker_input. It parses each non-empty edit, pushes it into the picker and
                // calls onValueChanged itself, passing equal old and new values because height
                // needs only the required mark. An empty box is ignored, so clearing it keeps the
                // last value.
                @Override
                public void afterTextChanged(Editable editable) {
                    String text = editable.toString();
                    if(!text.isEmpty()){
                        int val = Integer.parseInt(text);
                        picker_hoehe.setValue(val);
                        onValueChanged(FieldNames.hoehe, picker_hoehe, title_hoehe, title_hoehe, val, val);
                    }
                }
            });

            // Crown diameter follows the same pattern as height, with no linked field.
            picker_kd.setOnValueChangedListener((numberPicker, oldval, newval) -> {
                onValueChanged(FieldNames.kronen_dm, picker_kd, title_kronen_dm, title_kronen_dm, oldval, newval);
            });
            ((EditText)picker_kd.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"))).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String text = editable.toString();
                    if(!text.isEmpty()){
                        int val = Integer.parseInt(text);
                        picker_kd.setValue(val);
                        onValueChanged(FieldNames.kronen_dm, picker_kd, title_kronen_dm, title_kronen_dm, val, val);
                    }
                }
            });

            // Diameter is linked to circumference: the circumference picker and title are passed
            // so onValueChanged can recompute them.
            picker_durchmesser.setOnValueChangedListener((numberPicker, oldval, newval) -> {
                onValueChanged(FieldNames.durchmesser, picker_umfang, title_durchmesser, title_umfang, oldval, newval);
            });

            // oldval is read before setValue, so a typed value that differs from the picker's
            // current one triggers the circumference recompute, while retyping the same value
            // skips it.
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String text = editable.toString();
                    if(!text.isEmpty()){
                        int oldval = picker_durchmesser.getValue();
                        int newval = Integer.parseInt(text);
                        picker_durchmesser.setValue(newval);
                        onValueChanged(FieldNames.durchmesser, picker_umfang, title_durchmesser, title_umfang, oldval, newval);
                    }
                }
            };

            ((EditText)picker_durchmesser.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android")))
                    .addTextChangedListener(watcher);

            // The mirror link: circumference changes recompute the diameter picker and its title.
            picker_umfang.setOnValueChangedListener((numberPicker, oldval, newval) -> {
                onValueChanged(FieldNames.umfang, picker_durchmesser, title_umfang, title_durchmesser, oldval, newval);
            });
            ((EditText)picker_umfang.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"))).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                // As with diameter, the old value is read before the typed one is stored, so a
                // real change is detected.
                @Override
                public void afterTextChanged(Editable editable) {
                    String text = editable.toString();
                    if(!text.isEmpty()){
                        int oldval = picker_umfang.getValue();
                        int newval = Integer.parseInt(text);
                        picker_umfang.setValue(newval);
                        onValueChanged(FieldNames.umfang, picker_durchmesser, title_umfang, title_durchmesser, oldval, newval);
                    }
                }
            });


            // Reads the pickers at click time, so a field that arrived as -1 and was left alone is
            // returned as 0.
            btn_save.setOnClickListener(view1 -> {
                int values[] = new int[4];

                values[0] = picker_hoehe.getValue();
                values[1] = picker_kd.getValue();
                values[2] = picker_durchmesser.getValue();
                values[3] = picker_umfang.getValue();

                mCallback.oAS_BaumwerteFragment(values);
            });
        } catch (Exception ex) {
            ExceptionController.logException(ex);
        }
        return view;
    }

    /**
     * Marks title as required when the new value is 0 and the field is required, and clears the
     * mark otherwise. For diameter and circumference, a change also converts the value through
     * CUtil, writes the result into linkedPicker and marks linkedTitle the same way. Height and
     * crown diameter ignore the linked arguments.
     */
    private void onValueChanged(FieldNames fieldname, NumberPicker linkedPicker, View title, View linkedTitle, int oldval, int newval){
        switch(fieldname){
            case hoehe:
                UIEvents.setRequiredView(title, newval == 0 && ControlFelder.getInstance().isRequiredField(FieldNames.hoehe));
                break;
            case kronen_dm:
                UIEvents.setRequiredView(title, newval == 0 && ControlFelder.getInstance().isRequiredField(FieldNames.kronen_dm));
                break;
            case durchmesser:
                UIEvents.setRequiredView(title, newval == 0 && ControlFelder.getInstance().isRequiredField(FieldNames.durchmesser));
                // Equal values mean there is nothing to convert, which keeps a retyped value from
                // rewriting the other picker. Example: changing diameter from 30 to 31 sets the
                // circumference picker to calculateUmfang(31).
                if(oldval != newval){
                    // newval is reused for the derived circumference, so the required check below
                    // tests that result, not the diameter.
                    newval = CUtil.calculateUmfang(newval);
                    linkedPicker.setValue(newval);
                    UIEvents.setRequiredView(linkedTitle, newval == 0 && ControlFelder.getInstance().isRequiredField(FieldNames.umfang));
                }
                break;
            case umfang:
                UIEvents.setRequiredView(title, newval == 0 && ControlFelder.getInstance().isRequiredField(FieldNames.umfang));
                if(oldval != newval){
                    // Same reuse: the required check below tests the derived diameter.
                    newval = CUtil.calculateDurchmesser(newval);
                    linkedPicker.setValue(newval);
                    UIEvents.setRequiredView(linkedTitle, newval == 0 && ControlFelder.getInstance().isRequiredField(FieldNames.durchmesser));
                }
                break;
        }
    }

    /**
     * Only -1 is remapped, e.g. -1 gives 0 and 25 stays 25; other negative values pass through
     * unchanged.
     */
    private int getValueForPicker(int value){
        if(value == -1){
            return 0;
        }
        return value;
    }
}
