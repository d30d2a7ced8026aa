// Stand-in for the ArcGIS Runtime SDK class AuthenticationChallengeResponse.
package com.esri.arcgisruntime.security;

/**
 * Unlike the SDK class, this stub has no getters.
 */
public class AuthenticationChallengeResponse {

    public enum Action { CONTINUE_WITH_CREDENTIAL, CANCEL }

    private final Action action;
    private final Object parameter;

    public AuthenticationChallengeResponse(Action action, Object parameter) {
        this.action = action;
        this.parameter = parameter;
    }
}
