/*
 * Immutable snapshot of two flags that tell whether Wi-Fi and mobile data are connected, with
 * derived checks.
 */
package com.evnoren.arbokatapp.model;

public class NetworkConnectionInfo {

    private final boolean hasConnectedWifi;
    private final boolean hasConnectedMobile;

    public NetworkConnectionInfo(boolean hasConnectedWifi, boolean hasConnectedMobile) {
        this.hasConnectedWifi = hasConnectedWifi;
        this.hasConnectedMobile = hasConnectedMobile;
    }

    public boolean hasConnectedWifi() {
        return hasConnectedWifi;
    }

    public boolean hasConnectedMobile() {
        return hasConnectedMobile;
    }

    /**
     * Returns true only with Wi-Fi up and mobile down, and false whenever mobile is connected too.
     */
    public boolean hasOnlyWifiConnection() {
        return hasConnectedWifi && !hasConnectedMobile;
    }
    public boolean hasConnection(){
        return hasConnectedWifi || hasConnectedMobile;
    }
}
