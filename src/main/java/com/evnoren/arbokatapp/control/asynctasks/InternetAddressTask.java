/*
 * Resolves one host name, the first execute argument, to an InetAddress off the UI thread,
 * yielding null on any failure.
 */
package com.evnoren.arbokatapp.control.asynctasks;

import android.os.AsyncTask;

import java.net.InetAddress;

public class InternetAddressTask extends AsyncTask<String, Void, InetAddress> {

    @Override
    protected InetAddress doInBackground(String... params) {
        InetAddress inetAddress = null;

        try {
            // Only params[0] is read; executing with no arguments throws inside the try and also
            // yields null.
            inetAddress = InetAddress.getByName(params[0]);
        } catch (Exception ignore) {
        }

        return inetAddress;
    }
}
