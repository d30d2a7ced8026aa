/*
 * Shows a circular progress dialog, then calls showFotoActivity on the MainActivity held by
 * CContext from a worker thread, passing along the given Drawables. onPostExecute does nothing, so
 * the dialog stays up after the task ends unless other code hides it.
 */
package com.evnoren.arbokatapp.control.asynctasks;

import android.os.AsyncTask;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.control.CContext;
import com.evnoren.arbokatapp.control.Progress;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.listener.BackgroundTasks;
import com.evnoren.arbokatapp.model.Drawable;
import com.evnoren.arbokatapp.view.MyProgressDialog;

public class OpenPictureTask extends AsyncTask<Drawable, Void, Integer> {

    private final BackgroundTasks mCallback;

    /**
     * AsyncTask Konstruktor. Speichert als Callback den MainActivity Context
     */
    public OpenPictureTask() {
        // CContext.getContext() must return the MainActivity at construction, or the cast throws
        // ClassCastException.
        mCallback = (MainActivity) CContext.getContext();
    }

    protected void onPreExecute() {
        Progress.showDialog(MyProgressDialog.Style.circle, RP.string(R.string.foto), RP.string(R.string.loading_2));
    }

    // Opens the photo activity in the background.
    @Override
    protected Integer doInBackground(Drawable... params) {

        // The varargs array is passed on unchanged, so the callee sees the same Drawables in the
        // same order.
        mCallback.showFotoActivity(params);
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
    }
}
