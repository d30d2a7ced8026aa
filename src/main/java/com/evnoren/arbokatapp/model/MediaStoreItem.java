/*
 * Describes one media or download entry by name, with an optional MediaStore id, parent folder,
 * byte size and photo flag. Constructors that omit fields leave them at Java defaults: id 0,
 * parent null, size 0 and isFoto false. Identity depends on the name alone, and getContentUri
 * builds a content URI from the flag and id.
 */
package com.evnoren.arbokatapp.model;

import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

public class MediaStoreItem {
    private final String name;
    private long id;
    private String parent_folder_name;
    private long size;
    private boolean isFoto;

    /**
     * Only the name is set, so getContentUri would append id 0 and isFoto stays false.
     */
    public MediaStoreItem(String name) {
        this.name = name;
    }

    public MediaStoreItem(boolean isFoto, String name, long size){
        this.isFoto = isFoto;
        this.name = name;
        this.size = size;
    }

    public MediaStoreItem(boolean isFoto, long id, String parent_folder_name, String name, long size) {
        this.isFoto = isFoto;
        this.id = id;
        this.parent_folder_name = parent_folder_name;
        this.name = name;
        this.size = size;
    }

    public boolean isFoto() {
        return isFoto;
    }

    public long getId() {
        return id;
    }

    public String getParent_folder_name() {
        return parent_folder_name;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    /**
     * Divides by 1024 twice in floating point. For example, 5,242,880 bytes gives 5.0, and
     * 1,572,864 gives 1.5.
     */
    public double getSizeInMB() {
        return (double) size / 1024 / 1024;
    }

    public Uri getContentUri() {
        // Below Android 10 (API 29) no URI is built, and the method returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri externalUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            // Photos resolve against the Images collection and everything else against Downloads.
            if (this.isFoto) {
                externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            return Uri.withAppendedPath(externalUri, String.valueOf(getId()));
        }
        return null;
    }

    /**
     * Es wird zunächst nur der Name angezeigt!
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * hashCode and equals both use only the name, so two items with the same name but different
     * ids or sizes count as equal. A HashSet would keep just one of them.
     */
    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MediaStoreItem that = (MediaStoreItem) o;
        return name.equals(that.name);
    }
}
