// Stand-in for the ArcGIS Runtime SDK class GenerateOfflineMapParameters.
package com.esri.arcgisruntime.tasks.offlinemap;

import com.esri.arcgisruntime.tasks.geodatabase.GenerateGeodatabaseParameters;

/**
 * Stores settings without acting on them. Unlike the SDK, most setters lack getters, and the only
 * constructor is package-private and takes a title, not an area and scales.
 */
public class GenerateOfflineMapParameters {

    public enum ReturnLayerAttachmentOption { NONE }

    private final OfflineMapItemInfo itemInfo = new OfflineMapItemInfo();
    private double minScale;
    private double maxScale;
    private GenerateGeodatabaseParameters.AttachmentSyncDirection attachmentSyncDirection;
    private ReturnLayerAttachmentOption returnLayerAttachmentOption;
    private boolean returnSchemaOnlyForEditableLayers;
    private boolean includeBasemap = true;

    GenerateOfflineMapParameters(String title) {
        itemInfo.setTitle(title);
    }

    public double getMinScale() {
        return minScale;
    }

    public void setMinScale(double minScale) {
        this.minScale = minScale;
    }

    public double getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }

    public void setAttachmentSyncDirection(GenerateGeodatabaseParameters.AttachmentSyncDirection direction) {
        attachmentSyncDirection = direction;
    }

    public void setReturnLayerAttachmentOption(ReturnLayerAttachmentOption option) {
        returnLayerAttachmentOption = option;
    }

    public void setReturnSchemaOnlyForEditableLayers(boolean schemaOnly) {
        returnSchemaOnlyForEditableLayers = schemaOnly;
    }

    public void setIncludeBasemap(boolean includeBasemap) {
        this.includeBasemap = includeBasemap;
    }

    public OfflineMapItemInfo getItemInfo() {
        return itemInfo;
    }
}
