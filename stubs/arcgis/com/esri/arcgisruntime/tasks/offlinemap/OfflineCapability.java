// Stand-in for the ArcGIS Runtime SDK class OfflineCapability.
package com.esri.arcgisruntime.tasks.offlinemap;

import com.esri.arcgisruntime.ArcGISRuntimeException;

public class OfflineCapability {

    public ArcGISRuntimeException getError() {
        return null;
    }

    public boolean isSupportsOffline() {
        return true;
    }
}
