// Stand-in for the ArcGIS Runtime SDK class AuthenticationChallengeHandler.
package com.esri.arcgisruntime.security;

public interface AuthenticationChallengeHandler {

    AuthenticationChallengeResponse handleChallenge(AuthenticationChallenge challenge);
}
