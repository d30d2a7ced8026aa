/*
 * Shows a modal dialog that confirms cutting or deleting the selected tree or area, and reports
 * the choice to the hosting MainActivity through FragmentListenersMA. setDelete picks the mode
 * before showDialog builds the view. The date fields start at today and follow the picker, so
 * updateDialog can rebuild an open dialog and keep the date. Confirming passes the date to
 * cutGraphic or calls deleteGraphic; cancelling also closes the fragment, unlocks the side menu
 * and clears the selection.
 */
package com.evnoren.arbokatapp.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.CSelectedBaum;
import com.evnoren.arbokatapp.control.CUtil;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.listener.FragmentListenersMA;

import java.util.Calendar;

public class CutTreeDialog {

    /**
     * True while the dialog is open. Both buttons clear it, and updateDialog checks it.
     */
    private boolean show = false;
    private boolean delete = false;
    /**
     * Month is zero-based, as in Calendar and DatePicker, so January is 0.
     */
    private int year, month, day;
    private final Activity activity;
    private final FragmentListenersMA mCallback;
    private DatePicker datePicker;
    private Dialog dialog;
    private final Calendar calendar;



    public CutTreeDialog (Activity activity) {
        this.activity = activity;
        // The activity must be a MainActivity, or this cast throws ClassCastException.
        mCallback = (MainActivity) activity;
        calendar = Calendar.getInstance();

        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.day = calendar.get(Calendar.DAY_OF_MONTH);

    }

    public void setDelete(boolean b) {
        delete = b;
    }

    public void showDialog() {

        show = true;

        View v = activity.getLayoutInflater().inflate(
                R.layout.cut_tree, null);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(false);

        TextView header = v.findViewById(R.id.cut_tree_title);
        TextView des = v.findViewById(R.id.cut_tree_des);

        Button no = v.findViewById(R.id.btn_no);
        Button cutTree = v.findViewById(R.id.btn_cut_tree);

        // The mode is read while the dialog is built, so setDelete takes effect only at the next
        // showDialog or updateDialog.
        if(delete) {

            LinearLayout layout = v.findViewById(R.id.layout_date_picker);
            layout.setVisibility(View.GONE);

            cutTree.setText(RP.string(R.string.delete));

            if(CSelectedBaum.getInstance().isEinzelbaum()) {
                header.setText(activity.getResources().getString(R.string.popup_delete_tree_button_title));
                des.setText(activity.getResources().getString(R.string.popup_delete_tree_des));

            } else {
                header.setText(activity.getResources().getString(R.string.popup_delete_area_button_title));
                des.setText(activity.getResources().getString(R.string.popup_delete_ares_des));
            }

        } else {
            if(CSelectedBaum.getInstance().isEinzelbaum()) {
                cutTree.setText(RP.string(R.string.cut));
                header.setText(activity.getResources().getString(R.string.popup_cut_tree_button_title));
                des.setText(activity.getResources().getString(R.string.popup_cut_tree_select_date));
            } else {
                cutTree.setText(RP.string(R.string.roden));
                header.setText(activity.getResources().getString(R.string.popup_cut_area_button_title));
                des.setText(activity.getResources().getString(R.string.popup_cut_area_select_date));
            }
        }

        datePicker = v.findViewById(R.id.cut_tree_picker);
        // The picker starts at the kept date, and the listener copies each change back so that a
        // rebuilt dialog shows the same date.
        datePicker.init(year, month, day, (picker, year1, month1, dayOfMonth) -> {

            year = picker.getYear();
            month = picker.getMonth();
            day = picker.getDayOfMonth();

        });


        no.setOnClickListener(v1 -> {
            dialog.dismiss();
            show = false;
            mCallback.closeFragment();
            mCallback.lockSideMenu(false);
            mCallback.clearSelection();
        });


        cutTree.setOnClickListener(v12 -> {

            day = datePicker.getDayOfMonth();
            month = datePicker.getMonth();
            year = datePicker.getYear();

            // Only the date fields change; the time of day stays as it was when this object was
            // created. Picking the fifth day of the third month sets month 2.
            calendar.set(year, month, day);

            String date = CUtil.getDateString(calendar.getTime());

            dialog.dismiss();
            show = false;

            // In delete mode the picked date is read but not used.
            if(delete )
                mCallback.deleteGraphic();
            else
                mCallback.cutGraphic(date);
        });

        dialog.show();
    }

    /**
     * Does nothing unless the dialog is open; otherwise it dismisses the old dialog and builds a
     * fresh one with the current mode and date.
     */
    public void updateDialog() {
        if(show) {
            if(dialog != null)
                dialog.dismiss();

            this.showDialog();
        }
    }

}
