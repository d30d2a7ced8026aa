/*
 * Per-Baum aggregate keyed by guid_baum. setMassnahmen_anzahl either overwrites or adds to the
 * count, so several partial counts can be merged into one item found by its GUID.
 */
package com.evnoren.arbokatapp.model.item;

import java.util.Objects;

/**
 * Holds information about the massnahmen count and the max dringlichkeit for the Baum
 * with the guid_baum
 */
public class BaumPropertyItem implements Comparable<BaumPropertyItem>{
    private String guid_baum;
    private int massnahmen_anzahl;
    private String massnahmen_max_dringlichkeit;

    public BaumPropertyItem(String guid_baum, int massnahmen_anzahl, String massnahmen_max_dringlichkeit) {
        this.guid_baum = guid_baum;
        this.massnahmen_anzahl = massnahmen_anzahl;
        this.massnahmen_max_dringlichkeit = massnahmen_max_dringlichkeit;
    }

    public String getGuid_baum() {
        return guid_baum;
    }
    public void setGuid_baum(String guid_baum) {
        this.guid_baum = guid_baum;
    }

    public int getMassnahmen_anzahl() {
        return massnahmen_anzahl;
    }
    /**
     * With replace true the count is set; with false it is added, e.g. a count of 2 followed by
     * (3, false) gives 5.
     */
    public void setMassnahmen_anzahl(final int massnahmen_anzahl, final boolean replace) {
        if(replace)
            this.massnahmen_anzahl = massnahmen_anzahl;
        else
            this.massnahmen_anzahl += massnahmen_anzahl;
    }

    public String getMassnahmen_max_dringlichkeit() {
        return massnahmen_max_dringlichkeit;
    }
    public void setMassnahmen_max_dringlichkeit(String massnahmen_max_dringlichkeit) {
        this.massnahmen_max_dringlichkeit = massnahmen_max_dringlichkeit;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaumPropertyItem that = (BaumPropertyItem) o;
        // Objects.equals allows a null GUID on either side; two null GUIDs compare equal.
        return Objects.equals(getGuid_baum(), that.getGuid_baum());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getGuid_baum());
    }

    /**
     * Compares the argument to this, so GUIDs sort in descending order, e.g. "b" comes before "a".
     */
    @Override
    public int compareTo(BaumPropertyItem o) {
        return o.getGuid_baum().compareTo(this.getGuid_baum());
    }
}
