/*
 * Holds the photo sync state of one kataster: names to download, names to upload, a list of
 * MediaStoreItem entries and a stored size. Gson fills downloads from the "download" key. getSize
 * and getCount each take a boolean that chooses between a stored value and a figure taken from the
 * lists.
 */
package com.evnoren.arbokatapp.model.ServiceItems;

import com.google.gson.annotations.SerializedName;
import com.evnoren.arbokatapp.model.MediaStoreItem;

import java.util.ArrayList;
import java.util.List;

public class FotoSyncInfo {

    private String kataster_name;
    private double size;
    /**
     * The lists start empty, so getCount and the computed getSize give 0 before any data is set.
     */
    @SerializedName("download")
    private List<String> downloads = new ArrayList<>();
    private List<String> uploads = new ArrayList<>();
    private List<MediaStoreItem> mediaStoreItems = new ArrayList<>();

    public String getKataster_name() { return kataster_name; }
    /**
     * With storedSize true, the stored size is truncated toward zero, e.g. 12.9 gives 12.
     * Otherwise the item sizes are summed and the total truncated; an empty list gives 0.
     */
    public int getSize(boolean storedSize) {
        if (storedSize) {
            return (int)size;
        }

        // calculate from item list
        double result = 0;
        for (MediaStoreItem mediaStoreItem : mediaStoreItems)
            result += mediaStoreItem.getSizeInMB();

        return (int)result;
    }

    /**
     * true counts download names; false counts media store items rather than upload names.
     */
    public int getCount(boolean isDownload) {
        if (isDownload) {
            return downloads.size();
        } else {
            return mediaStoreItems.size();
        }
    }

    /**
     * These getters return the live lists, so changes made by a caller alter this object.
     */
    public List<String> getDownloads() {
        return downloads;
    }
    public List<String> getUploads() {
        return uploads;
    }
    public List<MediaStoreItem> getMediaStoreItems() {
        return mediaStoreItems;
    }

    public void setKataster_name(String kataster_name) {
        this.kataster_name = kataster_name;
    }
    @SerializedName("size")
    public void setSize(double size) {
        this.size = size;
    }
    @SerializedName("download")
    public void setDownloads(List<String> downloads) {
        this.downloads = downloads;
    }
    @SerializedName("upload")
    public void setUploads(List<String> uploads) {
        this.uploads = uploads;
    }
    /**
     * Replaces the list that the computed getSize and getCount(false) read from.
     */
    public void setMediaStoreItems(List<MediaStoreItem> mediaStoreItems) {
        this.mediaStoreItems = mediaStoreItems;
    }
}
