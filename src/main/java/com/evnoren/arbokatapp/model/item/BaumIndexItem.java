/*
 * Index entry for a Baum holding its GUID, number and Plakette. Identity and hashing use guid_baum
 * alone. Sort order follows the global ControlKatastereinstellungen setting: by baum_nr when
 * showBaumnummer is on, otherwise by plakette.
 */
package com.evnoren.arbokatapp.model.item;

import com.evnoren.arbokatapp.model.tables.ControlKatastereinstellungen;

public class BaumIndexItem implements Comparable<BaumIndexItem>{

    public int baum_nr; // Nummer - Feld
    public String guid_baum;
    private final String plakette;

    public BaumIndexItem(final String guid_baum, final int baum_nr, final String plakette){
        this.baum_nr = baum_nr;
        this.guid_baum = guid_baum;
        this.plakette  = plakette;
    }

    @Override
    public int compareTo(BaumIndexItem o) {
        // Subtraction gives ascending numbers, e.g. 3 against 10 gives -7. The order depends on
        // the current setting, so collections sorted before the setting changes are not re-sorted.
        if(ControlKatastereinstellungen.getInstance().showBaumnummer())
            return this.baum_nr - o.baum_nr;
        else
            return plakette.compareTo(o.plakette);
    }


    @Override
    public boolean equals(Object obj) {

        if(obj == null)
            return false;
        if(this == obj)
            return true;
        if(getClass() != obj.getClass())
            return false;

        BaumIndexItem baum = (BaumIndexItem)obj;

        if(ControlKatastereinstellungen.getInstance().showBaumnummer())
            return this.guid_baum.equals(baum.guid_baum);
        else
            return this.guid_baum.equals(baum.guid_baum);
    }

    /**
     * Uses the same field that equals compares in both branches.
     */
    @Override
    public int hashCode() {
        return this.guid_baum.hashCode();
    }
}
