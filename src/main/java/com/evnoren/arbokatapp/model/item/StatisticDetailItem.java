/*
 * Immutable pair of a physiology label and its count, both kept as Strings exactly as passed in.
 */
package com.evnoren.arbokatapp.model.item;

public class StatisticDetailItem {
    private final String physiology;
    private final String physiology_count;

    public StatisticDetailItem(String physiology, String physiology_count) {
        this.physiology = physiology;
        this.physiology_count = physiology_count;
    }

    public String getPhysiology() {
        return physiology;
    }

    public String getPhysiology_count() {
        return physiology_count;
    }
}
