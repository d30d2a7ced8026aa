// Stand-in for the ArcGIS Runtime SDK class UserCredential.
package com.esri.arcgisruntime.security;

/**
 * Unlike the SDK class, this stub has no username and password constructor.
 */
public class UserCredential extends Credential {

    private final String token;
    private final String referer;
    private String username;

    private UserCredential(String token, String referer) {
        this.token = token;
        this.referer = referer;
    }

    public static UserCredential createFromToken(String token, String referer) {
        return new UserCredential(token, referer);
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
