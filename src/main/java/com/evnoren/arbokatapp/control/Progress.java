/*
 * Keeps a single progress dialog in a static field shared by every caller. showDialog replaces any
 * previous dialog; the other methods post changes to the current dialog on the UI thread of the
 * activity from CContext. Each of them does nothing until showDialog has set the field.
 */
package com.evnoren.arbokatapp.control;

import com.evnoren.arbokatapp.view.MyProgressDialog;

/**
 * Klasse für die Darstellung des Ladefortschritts in einem ProgressDialog
 */
public class Progress {

    /**
     * Null until the first showDialog. hideDialog only dismisses it, so later setters still post
     * to the dismissed dialog.
     */
    private static MyProgressDialog PROGRESS_BAR;

    /**
     * A previous dialog that is still showing is dismissed before the new one is created, so at
     * most one is visible. Touches outside and the back key cannot close it, and errors are logged
     * instead of thrown.
     */
    public static void showDialog(MyProgressDialog.Style style, String title, String message) {
        CContext.getActivity().runOnUiThread(()-> {
            try {
                if (PROGRESS_BAR != null) {
                    if (PROGRESS_BAR.isShowing()) {
                        PROGRESS_BAR.dismiss();
                    }
                }
                PROGRESS_BAR = new MyProgressDialog(CContext.getActivity(), style);
                PROGRESS_BAR.setTitle(title);
                PROGRESS_BAR.setMessage(message);
                PROGRESS_BAR.setCanceledOnTouchOutside(false);
                PROGRESS_BAR.setCancelable(false);
                PROGRESS_BAR.show();
            } catch (Exception ex) {
                ExceptionController.logException(ex);
            }
        });
    }

    public static void hideDialog() {
        if (PROGRESS_BAR != null) {
            CContext.getActivity().runOnUiThread(()-> {
                try {
                    // The field is checked again inside the runnable because it is read only when
                    // the UI thread runs the task.
                    if (PROGRESS_BAR == null) return;
                    PROGRESS_BAR.dismiss();
                } catch (Exception ex) {
                    ExceptionController.logException(ex);
                }
            });
        }
    }

    /**
     * The value is captured now, but the field is read when the runnable runs, so the update goes
     * to whichever dialog is current at that moment.
     */
    public static void setProgress(int progress) {
        if (PROGRESS_BAR != null) {
            CContext.getActivity().runOnUiThread(()->PROGRESS_BAR.setProgress(progress));
        }
    }

    public static void setMax(int max) {
        if (PROGRESS_BAR != null) {
            CContext.getActivity().runOnUiThread(()-> PROGRESS_BAR.setMax(max));
        }
    }

    public static void setIndeterminate(boolean indeterminate) {
        if (PROGRESS_BAR != null) {
            CContext.getActivity().runOnUiThread(()-> PROGRESS_BAR.setIndeterminate(indeterminate));
        }
    }

    public static void showProgressNumber(boolean show) {
        if (PROGRESS_BAR != null) {
            CContext.getActivity().runOnUiThread(()-> PROGRESS_BAR.showProgressNumber(show));
        }
    }

    public static void updateMessage(String message) {
        if (PROGRESS_BAR != null) {
            CContext.getActivity().runOnUiThread(()-> PROGRESS_BAR.setMessage(message));
        }
    }
}
