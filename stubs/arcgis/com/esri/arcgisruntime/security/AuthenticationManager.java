// Stand-in for the ArcGIS Runtime SDK class AuthenticationManager.
package com.esri.arcgisruntime.security;

public final class AuthenticationManager {

    private static volatile AuthenticationChallengeHandler challengeHandler;

    private AuthenticationManager() {
    }

    public static void setAuthenticationChallengeHandler(AuthenticationChallengeHandler handler) {
        challengeHandler = handler;
    }

    // Nothing is fetched, so no credential is ever cached.
    public static final class CredentialCache {

        private CredentialCache() {
        }

        public static void clear() {
        }
    }
}
