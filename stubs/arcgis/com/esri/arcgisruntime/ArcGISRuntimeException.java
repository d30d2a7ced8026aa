// Stand-in for the ArcGIS Runtime SDK class ArcGISRuntimeException.
package com.esri.arcgisruntime;

public class ArcGISRuntimeException extends RuntimeException {

    public ArcGISRuntimeException(String message) {
        super(message);
    }

    public ArcGISRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getAdditionalMessage() {
        return null;
    }
}
