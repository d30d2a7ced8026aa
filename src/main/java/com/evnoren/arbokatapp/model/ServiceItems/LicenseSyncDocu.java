package com.evnoren.arbokatapp.model.ServiceItems;

import android.text.TextUtils;

/**
 * The photo sync licence from the "SyncDocu" answer "url-#-size": the address of the photo
 * service and the licensed storage in MB. ("", 0) stands for no licence.
 */
public class LicenseSyncDocu {
    private final String url;
    private final long size;

    public LicenseSyncDocu(String url, long size) {
        this.url = url;
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    public boolean hasLicenseSyncDocu() {
        return !TextUtils.isEmpty(url);
    }
}
