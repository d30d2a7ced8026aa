/*
 * Keeps the full item list in mItems and the visible subset in filteredData; getCount and getItem
 * read only the subset. ItemFilter builds a new subset by case-insensitive substring match,
 * publishes it, and enables the save button when anything matched. The selected position set by
 * the caller is highlighted in getView and indexes the filtered list, not mItems.
 */
package com.evnoren.arbokatapp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.UIEvents;

import java.util.ArrayList;
import java.util.List;

/***************************
 * Filterbarer Adapter zum Befüllen einer Liste mit Texten.
 */
public class ListViewAdapter extends ArrayAdapter<String> implements Filterable {

    /**
     * Starts as the same list object as mItems, then is replaced by a fresh ArrayList after each
     * filter run.
     */
    private List<String> filteredData;
    private final List<String> mItems;
    /**
     * -1 means nothing is highlighted, because no row position equals -1.
     */
    private int selectedItem = -1;
    /**
     * Colour resource id for unselected rows, passed to UIEvents in the same way as the R.color
     * ids.
     */
    private final int backgroundColor;
    private final ItemFilter mFilter = new ItemFilter();
    private final Button save;

    public ListViewAdapter(@NonNull Context context, List<String> items, int backgroundColor, Button save) {
        super(context, R.layout.item_black, items);
        this.backgroundColor = backgroundColor;
        this.mItems = items;
        this.filteredData = items;
        this.save = save;
    }

    @SuppressLint("RecyclerView")
    @NonNull
    @Override
    public View getView (int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_black, parent, false);
        }

        // Runs on every bind because convertView may still show the highlight of another position.
        highlightItem(position, convertView);

        String name = getItem(position);
        TextView text_name = convertView.findViewById(R.id.value_name);
        text_name.setText(name);


        return convertView;
    }

    private void highlightItem(int position, View itemView) {
        if (position == selectedItem) {
            UIEvents.setBackgroundColor(itemView, R.color.colorPrimaryDark);
        } else {
            UIEvents.setBackgroundColor(itemView, backgroundColor);
        }
    }

    @Override
    public int getCount() {
        // Overrides the superclass count so the list shows only the filtered rows.
        return filteredData.size();
    }

    @Override
    public String getItem(int position) {
        try {
            return filteredData.get(position);
        } catch (ArrayIndexOutOfBoundsException e) {
            return "";
        }
    }

    public long getItemId(int position) {
        // The id is the position in the filtered list, so it changes when the filter changes.
        return position;
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    public int getSelectedItem() {
        return this.selectedItem;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Both sides are lowercased. Example: constraint "ab" matches "Abies" and "Grab" but
            // not "Bach".
            String filter = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // Always filters from the full list, so both narrowing and widening the text give
            // correct results.
            final List<String> list = mItems;

            int count = list.size();
            // Sized to the full count, because at most every item can match.
            final ArrayList<String> nlist = new ArrayList<>(count);

            String filterableString;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                if (filterableString.toLowerCase().contains(filter)) {
                    nlist.add(filterableString);
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the visible list and then notifies, so the view redraws only the matches.
            filteredData = (ArrayList<String>) results.values;
            notifyDataSetChanged();
            // The button is only enabled here; a filter with no matches leaves it in whatever
            // state it already had.
            if (save != null && ((ArrayList<String>) results.values).size() > 0) {
                UIEvents.setButtonEnabled(save, true);
            }
        }
    }
}
