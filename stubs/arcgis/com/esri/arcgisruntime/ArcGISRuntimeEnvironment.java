// Stand-in for the ArcGIS Runtime SDK class ArcGISRuntimeEnvironment.
package com.esri.arcgisruntime;

public final class ArcGISRuntimeEnvironment {

    private ArcGISRuntimeEnvironment() {
    }

    // No licence key is accepted: the runtime stays unlicensed.
    public static boolean setLicense(String licenseKey) {
        return false;
    }
}
