/*
 * Fills item_physiology_counts rows with a physiology label and its count from
 * StatisticDetailItem, reusing recycled views.
 */
package com.evnoren.arbokatapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.model.item.StatisticDetailItem;

import java.util.List;

public class PhysiologyCountsAdapter extends ArrayAdapter<StatisticDetailItem> {

    public PhysiologyCountsAdapter(@NonNull Context context, @NonNull List<StatisticDetailItem> objects) {
        super(context, R.layout.item_physiology_counts, objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_physiology_counts, parent, false);
        }

        TextView text_physiology = convertView.findViewById(R.id.physiology);
        // getItem is not null-checked here, unlike in the other adapters, so the list must not
        // hold null entries.
        text_physiology.setText(getItem(position).getPhysiology());

        // Both texts are set on every bind, so recycled rows never keep an earlier item's values.
        TextView text_physiology_counts = convertView.findViewById(R.id.physiology_counts);
        text_physiology_counts.setText(getItem(position).getPhysiology_count());

        return convertView;
    }
}
