/*
 * Wraps a titleless, non-cancelable Dialog that shows a spinning or a horizontal progress bar with
 * a title and a message. setView inflates the layout for the chosen Style and caches its views;
 * only the horizontal layout has a percentage label. The label is computed from the stored max
 * while the bar gets the raw value, so setMax should come before setProgress.
 */
package com.evnoren.arbokatapp.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnoren.arbokatapp.R;

public class MyProgressDialog {

    private final Dialog dialog;
    private final Activity activity;

    private ProgressBar progressBar;
    private TextView title;
    private TextView message;
    private TextView number;

    private boolean showProgressNumber = false;

    private int max;



    public enum Style {
        circle, horizontal
    }

    public MyProgressDialog(Activity activity) {
        this.activity = activity;

        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();

        // The no-title feature is requested before setView calls setContentView, since Android
        // rejects feature requests after content is added.
        if(window != null)
            window.requestFeature(Window.FEATURE_NO_TITLE);

        setView(Style.circle);
    }

    public MyProgressDialog(Activity activity, Style style) {
        this.activity = activity;

        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();

        if(window != null)
            window.requestFeature(Window.FEATURE_NO_TITLE);

        setView(style);
    }

    private void setView(Style style) {

        View v = null;

        switch(style) {
            case circle:
                v = activity.getLayoutInflater().inflate(
                        R.layout.progress_bar, null);
                break;

            case horizontal:
                v = activity.getLayoutInflater().inflate(
                        R.layout.progress_bar_horizontal, null);

                // The number view comes only from the horizontal layout; the circle layout leaves
                // it unset.
                number = v.findViewById(R.id.progress_bar_number);
                break;
        }

        progressBar = v.findViewById(R.id.progress_bar);
        title = v.findViewById(R.id.progress_bar_title);
        message = v.findViewById(R.id.progress_bar_message);

        dialog.setContentView(v);
    }

    /**
     * Shows the dialog only if it is not already showing, so a repeated call has no effect;
     * dismiss works the same way in reverse.
     */
    public void show() {
        if(!dialog.isShowing() && dialog != null)
            dialog.show();
    }

    public void dismiss() {
        if(dialog.isShowing() && dialog != null)
            dialog.dismiss();
    }

    public void setCancelable(boolean b) {
        dialog.setCancelable(b);
    }

    /**
     * Re-inflates and replaces the content view. Text and progress set on the old views are not
     * carried over, though the stored max still drives the percentage.
     */
    public void setStyle(Style style) {
       setView(style);
    }

    public void setCanceledOnTouchOutside(boolean b) {
        dialog.setCanceledOnTouchOutside(b);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setTitle(String s) {
        if(title != null)
            title.setText(s);
    }

    public void setMessage(String s) {
        if(message != null)
            message.setText(s);
    }

    public void setIndeterminate(boolean b) {
        if(progressBar != null)
            progressBar.setIndeterminate(b);
    }

    public void setProgress(int i) {

        // Rounds the share of max to a whole percent, and max 0 gives 0. For max 200 and i 50,
        // 50/200*100 = 25, shown as '25%'.
        long percentage = max == 0 ? 0 : Math.round(i / (double) max * 100);


        if(progressBar != null)
            progressBar.setProgress(i);

        if(number != null) {
            number.setText(percentage + "%");


            // On each update the label is made visible again if showProgressNumber(true) was
            // called earlier.
            if(showProgressNumber)
                if(number != null)
                    number.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stored for the percentage in setProgress, and also passed to the bar.
     */
    public void setMax(int max) {
        this.max = max;

        if(progressBar != null)
            progressBar.setMax(max);
    }

    public int getMax() {
        return this.max;
    }

    public void showProgressNumber(boolean b) {

        if(number != null) {
            if(b)
                number.setVisibility(View.VISIBLE);
            else
                number.setVisibility(View.GONE);
        }

        // Stored so that setProgress keeps the label visible, also after a later switch to the
        // horizontal style.
        showProgressNumber = b;
    }
}
