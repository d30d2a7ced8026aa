/*
 * Binds an array of CheckBoxListItem to checkbox_row rows, showing each item's name and checked
 * state and writing taps back into the array. Each tap also enables the save button of the
 * fragment tagged "check_list", so the adapter must sit in MainActivity with that fragment
 * attached.
 */
package com.evnoren.arbokatapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.model.item.CheckBoxListItem;
import com.evnoren.arbokatapp.view.fragments.CheckListViewFragment;

public class CheckboxAdapter extends ArrayAdapter<CheckBoxListItem> {

    private final CheckBoxListItem[] symptomsItems;

    public CheckboxAdapter(Context context, CheckBoxListItem[] items) {
        super(context, R.layout.checkbox_row, items);
        this.symptomsItems = items;

    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        // A new row is inflated on every call and convertView is not used, so a listener never
        // carries over from another position.
        View rowView = inflater.inflate(R.layout.checkbox_row, parent, false);
        TextView symptomeTextview = rowView.findViewById(R.id.text_symptome);
        CheckBox checkboxView = rowView.findViewById(R.id.checkBox_symptome);
        symptomeTextview.setText(symptomsItems[pos].getName());

        checkboxView.setOnClickListener(v -> {
            CheckBox cb = (CheckBox) v;
            // Writes into the array the caller passed in, so the caller reads the results from its
            // own items.
            symptomsItems[pos].setChecked(cb.isChecked());
            // Make save button clickable
            MainActivity mainActivity = (MainActivity) getContext();
            ((CheckListViewFragment) mainActivity.getSupportFragmentManager()
                    .findFragmentByTag("check_list")).setSpeichernButtonClickable();

        });

        // Set after the listener is attached; setChecked does not trigger an OnClickListener, so
        // binding does not enable the save button.
        checkboxView.setChecked(symptomsItems[pos].isChecked());

        return rowView;
    }
}
