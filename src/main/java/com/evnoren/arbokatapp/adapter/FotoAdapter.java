/*
 * Shows a list of Drawable model items as photo rows from item_foto_layout, each with a bitmap,
 * capture date and comment. Recycled row views are reused, and all three fields are set for each
 * non-null item, so no content is left over from an earlier item.
 */
package com.evnoren.arbokatapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.model.Drawable;

import java.util.List;

public class FotoAdapter extends ArrayAdapter<Drawable> {

    public FotoAdapter(@NonNull Context context, List<Drawable> objects) {
        super(context, R.layout.item_foto_layout, objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Inflated with attachToRoot false; the list view attaches the row itself.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_foto_layout, parent, false);
        }

        // Get the data item for this position
        Drawable fotoItem = getItem(position);

        // Populate the Views with data
        if (fotoItem != null) {
            ImageView image_view = convertView.findViewById(R.id.image);
            TextView text_date = convertView.findViewById(R.id.text_foto_date);
            TextView text_comment = convertView.findViewById(R.id.text_foto_comment);
            // The bitmap is set as returned by the item; no scaling happens here, so the
            // ImageView's layout settings decide its displayed size.
            image_view.setImageBitmap(fotoItem.getImage());
            text_date.setText(fotoItem.getDatum_aufnahme_for_view());
            text_comment.setText(fotoItem.getKommentar());
        }

        return convertView;
    }
}
