/*
 * Calls getFotos on the creating MainActivity through the BackgroundTasks interface on a worker
 * thread; nothing runs when it completes.
 */
package com.evnoren.arbokatapp.control.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.evnoren.arbokatapp.activities.MainActivity;
import com.evnoren.arbokatapp.listener.BackgroundTasks;

public class BitmapWorkerTask extends AsyncTask<Integer, Void, Void> {

    private final BackgroundTasks mCallback;

    public BitmapWorkerTask(Context context) {
        // The context passed in must be a MainActivity, otherwise the cast throws
        // ClassCastException when the task is constructed.
        mCallback = (MainActivity) context;
    }

    // Loads the photos in the background.
    @Override
    protected Void doInBackground(Integer... params) {
        mCallback.getFotos();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    }
}
