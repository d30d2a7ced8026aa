/*
 * Lists MapItem entries in a RecyclerView; items with a null type render as section titles and the
 * rest as selectable map cards. Tapping a card runs handleSelection, which updates selection flags
 * across the list, sets the accept button and redraws. Tapping a card's action icon either deletes
 * an offline map after confirmation or passes a new MapItem to the listener for download. The list
 * passed in is used directly, so removals and selection flags set here show up in the caller's
 * list and items.
 */
package com.evnoren.arbokatapp.adapter;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.control.FileController;
import com.evnoren.arbokatapp.control.NotifyUser;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.item.MapItem;

import java.io.File;
import java.util.List;

public class MapRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<MapItem> mValues;
    private final FragmentListenersMA mListener;
    private final Button mButton_accept;
    /**
     * Menu id this list belongs to; only R.id.menu_item_online_layer ties the accept button to
     * whether anything is selected.
     */
    private final int mId;

    public MapRecyclerViewAdapter(List<MapItem> items, FragmentListenersMA listener, Button button_accept, int id) {
        mValues = items;
        mListener = listener;
        mButton_accept = button_accept;
        mId = id;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType: 0 for title rows, anything else for map cards.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_title, parent, false);
            return new ViewHolderTitle(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_mapitem, parent, false);
            return new ViewHolderMapItem(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder.getItemViewType() == 0) {
            ViewHolderTitle mHolder = (ViewHolderTitle) holder;
            // Title rows show only the name and get no click handling.
            mHolder.text_title.setText(mValues.get(position).getName());
        } else {
            ViewHolderMapItem mHolder = (ViewHolderMapItem) holder;
            // Stored so the action icon listener, set once in the holder's constructor, acts on
            // whichever item is bound now.
            mHolder.mItem = mValues.get(position);
            mHolder.text_mapItem.setText(mValues.get(position).getName());
            mHolder.imageView.setBackground(RP.drawable(mValues.get(position).getDrawableId()));


            // The action icon appears only for downloadable items, with a drawable supplied by the
            // item.
            if (mValues.get(position).isDownloadable()) {
                mHolder.imageView_action.setVisibility(View.VISIBLE);
                mHolder.imageView_action.setBackground(RP.drawable(mValues.get(position).getActionDrawableId()));
            } else {
                mHolder.imageView_action.setVisibility(View.GONE);
            }


            // Vector data and empty-layer items ignore taps; when unselected they are also drawn
            // with gray text below.
            mHolder.mView.setOnClickListener(view -> {
                if (mValues.get(position).isVectordataIG() || mValues.get(position).isEmptyLayerItem()) {
                    return;
                }
                handleSelection(position);
            });

            // Set text and background colors
            if (mValues.get(position).isSelected()) {
                UIEvents.setBackgroundColor(mHolder.card_mapItem, R.color.colorPrimaryDark);
                UIEvents.setTextColor(mHolder.text_mapItem, R.color.white);
            } else {
                UIEvents.setBackgroundColor(mHolder.card_mapItem, R.color.white);
                // Gray text applies only to unselected rows; a selected row always gets white text
                // on the dark card.
                if (mValues.get(position).isVectordataIG() || mValues.get(position).isEmptyLayerItem()) {
                    UIEvents.setTextColor(mHolder.text_mapItem, R.color.gray);
                } else {
                    UIEvents.setTextColor(mHolder.text_mapItem, R.color.black);
                }
            }

        }
    }

    /**
     * Example: with basemap A and overlay C selected, tapping basemap B clears A, keeps C and
     * selects B, then enables or disables the accept button.
     */
    private void handleSelection(int position) {
        MapItem mapItem = mValues.get(position);

        for (int i = 0; i < mValues.size(); i++) {
            if (i != position) {
                MapItem map = mValues.get(i);
                // Basemaps are mutually exclusive: another item keeps its selection unless both it
                // and the tapped item are basemaps, so non-basemap items can be selected together.
                map.setSelected((map.isSelected() && !(map.isBasemap() && mapItem.isBasemap())));
            }
        }
        // The tapped item toggles, so tapping a selected item deselects it.
        mapItem.setSelected(!mapItem.isSelected());

        boolean selected = false;
        for (MapItem item : mValues) {
            if (item.isSelected()) {
                selected = true;
                break;
            }
        }
        // For the online layer menu the button follows whether any item is selected; for all other
        // menus any tap enables it.
        if (mId == R.id.menu_item_online_layer) {
            UIEvents.setButtonEnabled(mButton_accept, selected);
        } else {
            UIEvents.setButtonEnabled(mButton_accept, true);
        }

        // Full redraw because the loop may have changed the selection of other rows.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // A null type marks a section title row.
        if (mValues.get(position).getType() == null) {
            return 0; // Title
        } else {
            return 1; // MapItem
        }

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    private void deleteOrDownloadItem(MapItem item) {
        // Offline items are deleted after a non-cancelable confirmation. Only when the recursive
        // delete succeeds is the item removed from the list and the listener told; otherwise a
        // message names the item.
        if (item.isOffline()) {
            new AlertDialog.Builder(CContext.getContext())
                    .setTitle(RP.string(R.string.hinweis))
                    .setMessage(item.getName() + ": " + RP.string(R.string.hinweis_delete_map))
                    .setPositiveButton(RP.string(R.string.ja), (dialog, which) -> {
                        if (FileController.deleteFileRecursive(new File(item.getPath()))) {
                            mValues.remove(item);
                            notifyDataSetChanged();
                            mListener.deleteOfflineMapItem(item);
                        } else {
                            NotifyUser.showMessage(item.getName() + ": " + RP.string(R.string.hinweis_delete_data));
                        }
                    })
                    .setNegativeButton(RP.string(R.string.btn_abbrechen), null)
                    .setCancelable(false) // disallow cancel of AlertDialog on click of back button and outside touch
                    .show();
        } else {
            // Online items are handed to the listener as a new MapItem built from the displayed
            // one, not the list entry itself.
            MapItem mapItemToDownload = new MapItem(item);
            this.mListener.donwloadMapItem(mapItemToDownload);
        }
    }

    /***************************
     * View-Holder für einen Karteneintrag
     */
    public class ViewHolderMapItem extends RecyclerView.ViewHolder {
        public final View mView;
        public final CardView card_mapItem;
        public final TextView text_mapItem;
        public final ImageView imageView;
        public final ImageView imageView_action;
        public MapItem mItem;

        public ViewHolderMapItem(View root) {
            super(root);
            mView = root;
            card_mapItem = mView.findViewById(R.id.card_mapItem);
            text_mapItem = mView.findViewById(R.id.text_mapItem);
            imageView = mView.findViewById(R.id.imageView);
            imageView_action = mView.findViewById(R.id.imageView_action);

            // Set once per holder; it reads mItem at click time, so it follows whatever item the
            // holder is rebound to.
            imageView_action.setOnClickListener(view -> deleteOrDownloadItem(mItem));

        }

        @NonNull
        @Override
        public String toString() {
            return super.toString() + " '" + text_mapItem.getText() + "'";
        }
    }

    /**
     * Static because it uses no adapter state, unlike ViewHolderMapItem, whose listener calls
     * deleteOrDownloadItem.
     */
    public static class ViewHolderTitle extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView text_title;

        public ViewHolderTitle(View root) {
            super(root);
            mView = root;
            text_title = mView.findViewById(R.id.value_name);
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString() + " '" + text_title.getText() + "'";
        }
    }
}
