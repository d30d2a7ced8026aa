/*
 * Answers every ArcGIS authentication challenge with the single credential fixed at construction,
 * the one AGSClient.checkCredentials builds from its fetched token. It never prompts or cancels,
 * whatever kind of challenge arrives.
 */
package com.evnoren.arbokatapp.control;

import com.esri.arcgisruntime.security.AuthenticationChallenge;
import com.esri.arcgisruntime.security.AuthenticationChallengeHandler;
import com.esri.arcgisruntime.security.AuthenticationChallengeResponse;
import com.esri.arcgisruntime.security.UserCredential;

class AuthenticationHandler implements AuthenticationChallengeHandler {

    private final UserCredential credential;

    AuthenticationHandler(UserCredential userCredential) {
        credential = userCredential;
    }

    @Override
    public AuthenticationChallengeResponse handleChallenge(AuthenticationChallenge authenticationChallenge) {
        // always answer with the pre-acquired credential
        return new AuthenticationChallengeResponse(AuthenticationChallengeResponse.Action.CONTINUE_WITH_CREDENTIAL, credential);
    }
}
