/*
 * Runs a client-credentials token request off the main thread: it posts form fields from the first
 * CredentialParameters to its token service URL and returns the access_token string from the JSON
 * reply.
 */
package com.evnoren.arbokatapp.control;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class TokenTask extends AsyncTask<CredentialParameters, Void, String> {

    @Override
    protected String doInBackground(CredentialParameters... cp) {
        String result;

        try {
            HashMap<String, String> postData = new HashMap<>();
            postData.put("client_id", cp[0].getApp_id());
            postData.put("client_secret", cp[0].getClient_secret());
            postData.put("grant_type", "client_credentials");
            postData.put("expiration", Integer.toString(cp[0].getToken_live_in_minutes()));
            result = Network.performPostCall(cp[0].getToken_service_url(), postData);

            JSONObject jsonObj = new JSONObject(result);
            return jsonObj.getString("access_token");


        } catch (Exception e) {
            ExceptionController.logException(e);
            return "";
        }

    }
}
