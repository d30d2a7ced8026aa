/*
 * Immutable holder for what a token request needs: app ID, client secret, token service address
 * and token lifetime. The lifetime is given in minutes and converted once in the constructor into
 * seconds and milliseconds, so the three forms always agree.
 */
package com.evnoren.arbokatapp.control;

class CredentialParameters {
    private final String app_id;
    private final String client_secret;
    private final String token_service_url;
    private final int token_live_in_minutes;
    private final int token_live_in_seconds;
    private final int token_live_in_milliseconds;

    CredentialParameters(String app_id, String client_secret, String token_service_url, int token_live_in_minutes) {
        this.app_id = app_id;
        this.client_secret = client_secret;
        this.token_service_url = token_service_url;
        this.token_live_in_minutes = token_live_in_minutes;
        // 60 minutes gives 3600 seconds and 3,600,000 milliseconds; above 35,791 minutes the
        // millisecond product exceeds the int range.
        this.token_live_in_seconds = token_live_in_minutes * 60;
        this.token_live_in_milliseconds = getToken_live_in_seconds() * 1000;
    }

// ------------------------------------------------------------------------------------------------
//  getter
// ------------------------------------------------------------------------------------------------
    int getToken_live_in_minutes() {
        return token_live_in_minutes;
    }

    public int getToken_live_in_milliseconds() {
        return token_live_in_milliseconds;
    }

    private int getToken_live_in_seconds() {
        return token_live_in_seconds;
    }

    String getApp_id() {
        return app_id;
    }

    String getClient_secret() {
        return client_secret;
    }

    String getToken_service_url() {
        return token_service_url;
    }

}
