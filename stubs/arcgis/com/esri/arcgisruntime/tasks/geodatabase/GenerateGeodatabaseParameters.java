// Stand-in for the ArcGIS Runtime SDK class GenerateGeodatabaseParameters.
package com.esri.arcgisruntime.tasks.geodatabase;

public class GenerateGeodatabaseParameters {

    public enum AttachmentSyncDirection { NONE }

    private boolean returnAttachments = true;

    public void setReturnAttachments(boolean returnAttachments) {
        this.returnAttachments = returnAttachments;
    }
}
