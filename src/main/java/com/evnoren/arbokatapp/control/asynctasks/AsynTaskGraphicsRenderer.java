/*
 * Runs one of two overlay operations off the UI thread behind a circular progress dialog, chosen
 * by the constructor flag: colorGraphics when it is true, generateKronenDms otherwise.
 * onPreExecute shows the dialog on the UI thread, doInBackground runs the chosen operation, and
 * onPostExecute hides the dialog again. Exceptions in the first two steps are logged and not
 * rethrown, so onPostExecute still runs and the dialog is hidden even when the operation fails.
 */
package com.evnoren.arbokatapp.control.asynctasks;

import android.os.AsyncTask;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.ArbokatGraphicsOverlay;
import com.evnoren.arbokatapp.control.ExceptionController;
import com.evnoren.arbokatapp.control.Progress;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.view.MyProgressDialog;

public class AsynTaskGraphicsRenderer extends AsyncTask<Object, Void, Integer> {

    private final boolean colorGraphics;
    private final ArbokatGraphicsOverlay arbokatGraphicsOverlay;

    public AsynTaskGraphicsRenderer(ArbokatGraphicsOverlay arbokatGraphicsOverlay, boolean colorGraphics) {
        this.colorGraphics = colorGraphics;
        this.arbokatGraphicsOverlay = arbokatGraphicsOverlay;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try {
            Progress.showDialog(MyProgressDialog.Style.circle, RP.string(R.string.one_moment), RP.string(R.string.hinweis_darstellung));
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    @Override
    protected Integer doInBackground(Object... params) {

        try {
            if (colorGraphics) {
                arbokatGraphicsOverlay.colorGraphics();
            } else {
                arbokatGraphicsOverlay.generateKronenDms();
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }

        // The constant result only fills the Integer result type; onPostExecute ignores it.
        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        Progress.hideDialog();
    }
}
