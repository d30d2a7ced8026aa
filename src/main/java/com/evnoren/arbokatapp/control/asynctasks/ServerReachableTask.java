/*
 * Checks whether the URL given as the first execute argument answers with HTTP status 200. Any
 * other status, a malformed URL or a connection failure gives false.
 */
package com.evnoren.arbokatapp.control.asynctasks;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

public class ServerReachableTask extends AsyncTask<String, Void, Boolean> {

    @Override
    protected Boolean doInBackground(String... params) {
        boolean serverReachable = false;

        try {
            URL myUrl = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
            // The two limits apply to separate phases, so an unresponsive host can hold the worker
            // for up to about 60 seconds before false comes back.
            connection.setConnectTimeout(30000); // 30 seconds
            connection.setReadTimeout(30000); // 30 seconds

            // getResponseCode sends the request, a GET by default; only exactly 200 counts, so 204
            // or an unfollowed redirect also gives false.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                serverReachable = true;
            }
            connection.disconnect();
        } catch (Exception ignore) {
        }

        return serverReachable;
    }
}
