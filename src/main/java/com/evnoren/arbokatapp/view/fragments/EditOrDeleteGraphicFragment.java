/*
 * Shows the action panel for a selected graphic and wires its buttons to the host MainActivity.
 * onCreateView picks one of four button setups. Massnahme mode is chosen by the isMassnahme
 * argument. Einzelbaum mode applies when CSelectedBaum reports an Einzelbaum. An add-only mode
 * applies when the overlay's selected graphic is an Einzelbaum and the user is an editor. Area
 * mode covers everything else. Actions go through mCallback and the graphicsOverlay of
 * MainActivity, reached via CContext. Once the view exists, the host drives later UI changes
 * through the three public methods, which use views cached in fields.
 */
package com.evnoren.arbokatapp.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.control.UIEvents;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.item.MassnahmenItem;

public class EditOrDeleteGraphicFragment extends Fragment {

    /**
     * Host set in onAttach by casting the context to MainActivity.
     */
    private FragmentListenersMA mCallback;

    /**
     * Read from the "isMassnahme" argument in onCreate; it stays false when no arguments are
     * given.
     */
    private boolean isMassnahme;
    /**
     * Views cached in onCreateView so the public methods below can change them later; those
     * methods must run only after the view has been created.
     */
    private RelativeLayout layout_fragment;
    private LinearLayout layout_moving_instructions;
    private LinearLayout layout_delete;
    private LinearLayout layout_add;
    private LinearLayout layout_save_edited_polygon;
    private Button btn_delete_corner;
    private Button btn_save_edited_polygon;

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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            isMassnahme = getArguments().getBoolean("isMassnahme");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_or_delete_tree, container, false);

        final Button btn_baum_schneiden = view.findViewById(R.id.btn_tree_cut);
        final Button btn_okay = view.findViewById(R.id.btn_okay);
        final Button btn_add_measure = view.findViewById(R.id.btn_add_measure);

        layout_fragment = view.findViewById(R.id.layout_fragment);
        layout_moving_instructions = view.findViewById(R.id.layout_moving_instructions);
        layout_delete = view.findViewById(R.id.layout_delete);
        layout_add = view.findViewById(R.id.layout_add);
        layout_save_edited_polygon = view.findViewById(R.id.layout_save_edited_polygon);
        btn_delete_corner = view.findViewById(R.id.btn_delete_corner);

        // Massnahme mode shows only the okay button, which sends FieldNames.okay.
        if (isMassnahme){
            //Massnahme
            btn_baum_schneiden.setVisibility(View.GONE);
            btn_okay.setVisibility(View.VISIBLE);
            btn_okay.setText(RP.string(R.string.popup_move_tree_button_title));
            btn_okay.setOnClickListener(v -> mCallback.oAS_MoveOrDeleteTreeFragment(FieldNames.okay));
            btn_add_measure.setVisibility(View.GONE);

        } else {
            // For an Einzelbaum, canDeleteTree chooses the cut button's label: delete if allowed,
            // cut otherwise. Only editors also get the move action.
            if (CSelectedBaum.getInstance().isEinzelbaum()) {
                //Einzelbaum
                if(CSelectedBaum.getInstance().canDeleteTree()){
                    btn_baum_schneiden.setText(RP.string(R.string.popup_delete_tree_button_title));
                } else {
                    btn_baum_schneiden.setText(RP.string(R.string.popup_cut_tree_button_title));
                }
                if (CurrentUser.getInstance().isEditor()) {
                    btn_okay.setText(RP.string(R.string.popup_move_tree_button_title));
                    btn_okay.setOnClickListener(v -> mCallback.oAS_MoveOrDeleteTreeFragment(FieldNames.okay));
                    btn_okay.setVisibility(View.VISIBLE);
                }
                btn_add_measure.setVisibility(View.GONE);

            } else if (((MainActivity) CContext.getContext()).graphicsOverlay.isSelectedGraphicEinzelbaum()
                    && CurrentUser.getInstance().isEditor()) {
                // Einzelbaum for Editor
                btn_baum_schneiden.setVisibility(View.GONE);
                // Reached when CSelectedBaum is not an Einzelbaum but the overlay's selected
                // graphic is and the user is an editor; only adding a graphic is offered.
                btn_add_measure.setVisibility(View.GONE);
                btn_okay.setText(RP.string(R.string.button_add_tree));
                btn_okay.setOnClickListener(v -> mCallback.addGraphic());
                btn_okay.setVisibility(View.VISIBLE);
            } else {
                //Area
                if(CSelectedBaum.getInstance().canDeleteTree()){
                    // Area mode uses the same delete-or-cut label rule as the Einzelbaum mode.
                    btn_baum_schneiden.setText(RP.string(R.string.popup_delete_area_button_title));
                } else {
                    btn_baum_schneiden.setText(RP.string(R.string.popup_cut_area_button_title));
                }
                if (CurrentUser.getInstance().isEditor()) {
                    final Button btn_area_edit = view.findViewById(R.id.btn_area_edit);
                    btn_area_edit.setVisibility(View.VISIBLE);
                    // Starting a polygon edit reselects the graphic, hides the add and delete
                    // panels, shows the save panel, makes the fragment root non-clickable and
                    // calls setEditing(true, false).
                    btn_area_edit.setOnClickListener(v -> {
                        ((MainActivity) CContext.getContext()).graphicsOverlay.selectGraphic(CSelectedBaum.getInstance().getGraphic());
                        layout_add.setVisibility(View.GONE);
                        layout_delete.setVisibility(View.GONE);
                        layout_save_edited_polygon.setVisibility(View.VISIBLE);
                        layout_fragment.setClickable(false);
                        mCallback.setEditing(true, false);
                    });
                    btn_okay.setText(RP.string(R.string.button_add_tree));
                    btn_okay.setOnClickListener(v -> mCallback.addGraphic());
                    btn_okay.setVisibility(View.VISIBLE);

                    // btn_save_edited_polygon is assigned only here, for editors in area mode, so
                    // setSpeichernEnabled relies on this path having run.
                    btn_save_edited_polygon = view.findViewById(R.id.btn_save_edited_polygon);
                    btn_save_edited_polygon.setOnClickListener(v -> {
                        ((MainActivity) CContext.getContext()).graphicsOverlay.selectGraphic(CSelectedBaum.getInstance().getGraphic());
                        // Saving reselects the graphic and ends editing with setEditing(false,
                        // true).
                        mCallback.setEditing(false, true);
                    });
                    btn_delete_corner.setOnClickListener(v -> mCallback.deleteCorner());
                }
                // Adding a Massnahme marks the graphic's background on the overlay, then opens the
                // Massnahme form with a new MassnahmenItem tied to this graphic's guid.
                btn_add_measure.setOnClickListener(v -> {
                    ((MainActivity) CContext.getContext()).graphicsOverlay.setGraphicBackground(CSelectedBaum.getInstance().getGraphic());
                    mCallback.prepareMassnahmeFragment(new MassnahmenItem(CSelectedBaum.getInstance().getGuid_Baum(), true), true);
                });
            }
        }

        // This handler is set in every mode, including those where the button is hidden; it
        // reselects the graphic before asking the host for FieldNames.delete.
        btn_baum_schneiden.setOnClickListener(v -> {
            ((MainActivity) CContext.getContext()).graphicsOverlay.selectGraphic(CSelectedBaum.getInstance().getGraphic());
            mCallback.oAS_MoveOrDeleteTreeFragment(FieldNames.delete);
        });

        return view;
    }

    /**
     * Called by the host when moving starts: it swaps the delete panel for the instructions and
     * makes the fragment root non-clickable.
     */
    public void showMovingInstructions() {
        layout_moving_instructions.setVisibility(View.VISIBLE);
        layout_delete.setVisibility(View.GONE);
        layout_fragment.setClickable(false);
    }

    /**
     * Enables the save button; this needs the area-mode editor path to have assigned the button.
     */
    public void setSpeichernEnabled () {
        UIEvents.setButtonEnabled(btn_save_edited_polygon, true);
    }

    /**
     * Toggles the delete-corner button to the state the host passes in.
     */
    public void setDeleteCornerEnabled (boolean isEnabled) {
        UIEvents.setDeleteButtonEnabled(btn_delete_corner, isEnabled);
    }
}
