/*
 * Runs one Network POST call on a worker thread and returns the reply text or an error text, never
 * an exception. The InternetBackgroundType given at construction picks the call. The execute
 * arguments are positional, and their count and types depend on that type, so callers must pass
 * them in exactly the order the switch casts them.
 */
package com.evnoren.arbokatapp.control.asynctasks;

import android.os.AsyncTask;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.Network;
import com.evnoren.arbokatapp.control.RP;

import java.io.File;
import java.util.HashMap;

public class NetworkBackGroundTask extends AsyncTask<Object, Void, String> {

    /**
     * Each constant selects one Network call and fixes how many execute arguments are read:
     * post_license 2, post_file 4, post_image 3, and post_zip and post_zip_string 1 each.
     */
    public enum InternetBackgroundType {
        post_license,
        post_file,
        post_image,
        post_zip,
        post_zip_string
    }

    private final InternetBackgroundType type;

    /**
     * AsyncTask Konstruktor.
     *
     * @param type Typ der Verbindung (InternetBackgroundType)
     */
    public NetworkBackGroundTask(InternetBackgroundType type) {
        this.type = type;
    }

    @Override
    protected String doInBackground(Object... parameter) {
        String message;

        try {

            switch (type) {
                case post_license:
                    message = Network.performPostCall((String) parameter[0], (HashMap) parameter[1]);
                    break;
                case post_file:
                    // The fourth argument must be a Boolean object; a primitive boolean passed to
                    // execute is autoboxed and so works.
                    message = Network.performPostCallWithFile((String) parameter[0], (HashMap) parameter[1], (File) parameter[2], (Boolean) parameter[3]);
                    break;
                case post_image:
                    message = Network.postRequestImageFile((String) parameter[0], (HashMap) parameter[1], (String) parameter[2]);
                    break;
                case post_zip:
                    message = Network.postRequestJSONFileFromZip((HashMap) parameter[0]);
                    break;
                case post_zip_string:
                    message = Network.postRequestJSONStringFromZip((HashMap) parameter[0]);
                    break;
                default:
                    // All five constants have a case, so this branch runs only for a constant
                    // added to the enum without one.
                    message = RP.string(R.string.message_not_set);
            }

        } catch (Exception e) {
            // Too few arguments, wrong types and a null type all land here as exceptions, so the
            // caller receives the failure text plus the exception message, which reads "null" when
            // the exception has none.
            message = RP.string(R.string.message_failed) + " " + e.getMessage();
        }

        return message;
    }
}
