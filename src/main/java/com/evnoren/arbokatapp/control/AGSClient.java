package com.evnoren.arbokatapp.control;

import android.os.AsyncTask;

import com.esri.arcgisruntime.security.AuthenticationManager;
import com.esri.arcgisruntime.security.UserCredential;
import com.evnoren.arbokatapp.R;

/**
 * Lazily created singleton that holds the ArcGIS token and the credential built from it.
 */
public class AGSClient {

    private static AGSClient instance;
    private String token;
    private UserCredential userCredential;

    public static AGSClient getInstance() {
        if (instance == null)
            instance = new AGSClient();
        return instance;
    }

    private AGSClient() {
    }

    UserCredential getUserCredential() {
        return userCredential;
    }

    /**
     * Fetches a token, builds a credential from it, and registers a challenge handler that answers
     * with that credential. Throws when no token is received.
     */
    void checkCredentials() throws Exception {
        CredentialParameters p = new CredentialParameters(
                RP.string(R.string.client_id),
                RP.string(R.string.client_secret),
                RP.string(R.string.token_url), 60);
        // get token in async task
        try {
            // get() blocks the calling thread until TokenTask finishes, so the token is set before
            // the credential is built.
            token = new TokenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p).get();
        } catch (Exception e) {
            ExceptionController.logException(e);
            throw e;
        }
        // TokenTask gives an empty token when the request fails; no credential is built from it.
        if (token.isEmpty())
            throw new Exception(RP.string(R.string.hinweis_server_1));
        userCredential = UserCredential.createFromToken(token, "https://www.arcgis.com");
        userCredential.setUsername(RP.string(R.string.named_user));
        AuthenticationManager.setAuthenticationChallengeHandler(new AuthenticationHandler(userCredential));
    }

}
