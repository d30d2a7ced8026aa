package com.evnoren.arbokatapp.model.ServiceItems;

import java.util.List;

/*
 * Data class to hold the extracted values of the JSON license service result
 * */

public class LicenseServiceDataItem {
    /**
     * Only the value 1 counts as licensed; 0, 2 or any other value means no license.
     */
    private final int hasLicense;
    private final List<String> katasternamen;

    public LicenseServiceDataItem(final int hasLicense,
                                 final List<String> katasternamen){
        this.hasLicense = hasLicense;
        this.katasternamen = katasternamen;
    }

    public boolean hasLicense() {
        return hasLicense == 1;  // is an int, actually used as boolean
    }

    public List<String> getKatasternamen(){return katasternamen;}
}
