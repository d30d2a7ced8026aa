/*
 * Offers a choice between placing a single tree graphic and drawing an area or, when opened with
 * is_on_area, between a tree and a new measure for the selected tree's graphic. Each path reports
 * to the host activity through the FragmentListenersMA callback. A tree uses addGraphic and
 * closeFragment, a measure uses prepareMassnahmeFragment, and drawing an area uses setCreating,
 * undo and closeFragment. Drawing moves through three panels in order: decide, add-area, then
 * area-editing. setUndo and setSaveable let the host toggle the undo and save buttons while
 * drawing is under way.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.evnoren.arbokatapp.control.LocalDBHandler;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.item.MassnahmenItem;

public class AddGraphicFragment extends Fragment {
    private Button btn_undo;
    private Button btn_save_area;
    /**
     * Host activity, set in onAttach; every button forwards its action here.
     */
    private FragmentListenersMA mCallback;
    /**
     * Taken from the fragment arguments and false when there are none; it switches the second
     * button between starting an area and adding a measure.
     */
    private boolean is_on_area = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast to MainActivity, so attaching to any other activity throws
        // ClassCastException with the message below.
        try {
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            is_on_area = getArguments().getBoolean("is_on_area");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_tree, container, false);
        final RelativeLayout root_layout = view.findViewById(R.id.rel_layout_add_tree);

        final LinearLayout layout_decide = view.findViewById(R.id.layout_decide);
        final LinearLayout layout_area_editing = view.findViewById(R.id.layout_area_editing);
        final LinearLayout layout_add_area = view.findViewById(R.id.layout_add_area);

        final Button btn_ok = view.findViewById(R.id.btn_decide_add_tree);
        btn_ok.setOnClickListener(view1 -> {
            final boolean is_ok;
            // Demo users may hold at most 20 trees: with 20 or more stored, a notice is shown
            // instead of adding. Example: a count of 19 adds the tree, a count of 20 only shows
            // the dialog.
            if (CurrentUser.getInstance().isDemoUser() && LocalDBHandler.getInstance().queryBaeumeCount() >= 20) {
                is_ok = false;
                new AlertDialog.Builder(CContext.getContext())
                        .setTitle(RP.string(R.string.hinweis))
                        .setMessage(getMessageDV())
                        .setNegativeButton(RP.string(R.string.ok), null)
                        .setCancelable(false).show();

            } else {
                is_ok = true;
            }

            if (is_ok) mCallback.addGraphic();

            ((MainActivity) CContext.getActivity()).graphicsOverlay.setGraphicBackground(null);
            // The highlight reset above and this close run whether or not the tree was added, so
            // the fragment also closes behind the demo notice.
            mCallback.closeFragment();
        });

        final Button btn_add_area = view.findViewById(R.id.btn_decide_add_area);
        // With is_on_area the same button adds a measure instead of starting an area.
        if (is_on_area) btn_add_area.setText(RP.string(R.string.button_add_measure));
        btn_add_area.setOnClickListener(view1 -> {

            // Highlights the selected tree's graphic, then opens the measure form with an item
            // built from that tree's guid.
            if (is_on_area) {
                ((MainActivity) CContext.getContext()).graphicsOverlay.setGraphicBackground(CSelectedBaum.getInstance().getGraphic());
                mCallback.prepareMassnahmeFragment(new MassnahmenItem(CSelectedBaum.getInstance().getGuid_Baum(), true), true);

            } else {
                final boolean is_ok;
                // Same 20-tree demo limit as the tree button, so starting an area is refused at
                // the limit too.
                if (CurrentUser.getInstance().isDemoUser() && LocalDBHandler.getInstance().queryBaeumeCount() >= 20) {
                    is_ok = false;
                    new AlertDialog.Builder(CContext.getContext())
                            .setTitle(RP.string(R.string.hinweis))
                            .setMessage(getMessageDV())
                            .setNegativeButton(RP.string(R.string.ok), null)
                            .setCancelable(false).show();
                } else {
                    is_ok = true;
                }
                if (is_ok) {
                    layout_decide.setVisibility(View.GONE);
                    layout_add_area.setVisibility(View.VISIBLE);

                    // The root shrinks to wrap its content and stops taking clicks, so taps
                    // outside the small panel are no longer caught by it.
                    root_layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    root_layout.setClickable(false);
                    // Enters creating mode with the second flag false; the save button later
                    // passes (false, true).
                    mCallback.setCreating(true, false);
                }
            }
        });

        final Button btn_add_area_start = view.findViewById(R.id.btn_add_area_start);
        btn_add_area_start.setOnClickListener(v -> {
            layout_add_area.setVisibility(View.GONE);
            layout_area_editing.setVisibility(View.VISIBLE);
        });

        btn_undo = view.findViewById(R.id.btn_undo);
        btn_undo.setOnClickListener(v -> mCallback.undo());
        // Undo starts disabled, since the first corner stays; the host enables it from the second.
        UIEvents.setButtonEnabled(btn_undo, false);
        btn_save_area = view.findViewById(R.id.btn_save_area);
        btn_save_area.setOnClickListener(v -> {
            // Leaves creating mode with the second flag set, then closes the fragment.
            mCallback.setCreating(false, true);
            mCallback.closeFragment();
        });
        // Save stays disabled until setSaveable(true) is called.
        UIEvents.setButtonEnabled(btn_save_area, false);

        return view;
    }


    /**
     * Works on the button assigned in onCreateView, so it only has effect once the view exists.
     */
    public void setSaveable(boolean saveable) {
        UIEvents.setButtonEnabled(btn_save_area, saveable);
    }

    /**
     * Counterpart for the undo button, with the same dependency on onCreateView.
     */
    public void setUndo(boolean undoable){
        UIEvents.setButtonEnabled(btn_undo, undoable);
    }

    /**
     * Builds the demo notice around the literal 20, which has to match the two queryBaeumeCount
     * checks.
     */
    private String getMessageDV() {
        return RP.string(R.string.hinweis_dv_1) + "20" + RP.string(R.string.hinweis_dv_2);
    }
}
