/*
 * Renders KontrollvorgangItem rows with a name, status text, status icon and action text chosen
 * from the item's status code. Demo users can use every row. For other users, only status 0 and 3
 * rows are enabled and white; the rest are disabled and gray. Recycled views are reused, so each
 * branch below sets both the icon and the text.
 */
package com.evnoren.arbokatapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.ServiceItems.KontrollvorgangItem;

import java.util.List;

public class KontrollvorgangAdapter extends ArrayAdapter<KontrollvorgangItem> {

    public KontrollvorgangAdapter(@NonNull Context context, @NonNull List<KontrollvorgangItem> objects) {
        super(context, R.layout.item_kontrollvorgang, objects);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_kontrollvorgang, parent, false);
        }

        // Get the data item for this position
        KontrollvorgangItem item = getItem(position);

        // Populate the Views with data
        if (item != null) {
            LinearLayout linearLayout = convertView.findViewById(R.id.layout_kv);
            TextView text_name = convertView.findViewById(R.id.value_name);
            text_name.setText(item.getName());
            TextView text_status = convertView.findViewById(R.id.status);
            text_status.setText(item.getStatusString());
            ImageView image_view = convertView.findViewById(R.id.image_view);
            TextView text_bearbeiter = convertView.findViewById(R.id.action);

            // Status 0 and 3 both show the download icon and the lowercased "download" string; -1,
            // 1 and 2 show the editor name. Any other status sets neither, so a recycled row keeps
            // what it showed before.
            switch (item.getStatus()) {
                // -1 -> error
                case -1:
                    image_view.setBackground(RP.drawable(R.drawable.outline_error_outline_black_48));
                    text_bearbeiter.setText(item.getBearbeiter());
                    break;
                // 0 -> download
                case 0:
                    image_view.setBackground(RP.drawable(R.drawable.download_kv_100));
                    // toLowerCase without an argument uses the device's default locale.
                    text_bearbeiter.setText(RP.string(R.string.download).toLowerCase());
                    break;
                // 1 -> edit
                case 1:
                    image_view.setBackground(RP.drawable(R.drawable.kv_edit));
                    text_bearbeiter.setText(item.getBearbeiter());
                    break;
                // 2 -> check
                case 2:
                    image_view.setBackground(RP.drawable(R.drawable.kv_check));
                    text_bearbeiter.setText(item.getBearbeiter());
                    break;
                // 3 -> download
                case 3:
                    image_view.setBackground(RP.drawable(R.drawable.download_kv_100));
                    text_bearbeiter.setText(RP.string(R.string.download).toLowerCase());
                    break;
            }

            // Example: a non-demo user with a status 2 item gets a disabled gray row; the same
            // item for a demo user is enabled and white.
            if (CurrentUser.getInstance().isDemoUser() || item.getStatus() == 0 || item.getStatus() == 3) {
                // Both branches set the enabled flag and the colour explicitly because the view
                // may come from a row in the other state.
                convertView.setEnabled(true);
                UIEvents.setBackgroundColor(linearLayout, R.color.white);
            } else {
                convertView.setEnabled(false);
                UIEvents.setBackgroundColor(linearLayout, R.color.gray);
            }
        }

        return convertView;
    }
}
