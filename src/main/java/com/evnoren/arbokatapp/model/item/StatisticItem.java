/*
 * Holds the figures for one statistics view: tree, area, open-control and open-measure counts,
 * four per-user count maps and a date range. Each per-user map comes with a total that its setter
 * recomputes from the map's values. The totals match the maps only while the maps are replaced
 * through those setters, because each getter hands out the stored map itself, so later changes to
 * it leave the total stale. Dates are kept as epoch milliseconds and are formatted only when read.
 */
package com.evnoren.arbokatapp.model.item;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.model.CProperties;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class StatisticItem  {
    private int count_trees ; //Anzahl gepflegte Bäume Punkt
    private int count_areas; // Anzahl gepflegte Bereiche
    private int count_trees_area ; //Anzahl gepflegte Bäume bereich
    private int count_controls_open; // Anzahl offene Kontrollen
    private int count_measures_open; // Anzahl offene Maßnahmen
    private int count_no_verkehrssicherheit = 0;
    private int count_not_verkehrssicher = 0;


    /**
     * Totals derived from the matching maps below. They start at 0 to fit the initially empty
     * maps, and no setter writes them directly.
     */
    private int count_trees_new_user  = 0;
    private int count_trees_cut_user  = 0;
    private int count_trees_controlled_user  = 0;
    private int count_mn_executed_user  = 0;
    /**
     * Keyed by a string with a count per key. The getters return this same instance, not a copy.
     */
    private Map<String, Integer> counts_trees_new_user = new HashMap<>();
    private Map<String, Integer> counts_trees_cut_user = new HashMap<>();
    private Map<String, Integer> counts_trees_controlled_user = new HashMap<>();
    private Map<String, Integer> counts_mn_executed_user = new HashMap<>();

    /**
     * Free text, set on its own and not derived from date_from or date_till.
     */
    private String date_text;
    /**
     * Milliseconds since the epoch. The default 0 formats as the epoch date in the device's time
     * zone.
     */
    private long date_from;
    private long date_till;

    public void setCount_trees(int count_trees) {
        this.count_trees = count_trees;
    }

    public void setCount_areas(int count_areas) {
        this.count_areas = count_areas;
    }

    public void setCount_trees_area(int count_trees_area) {
        this.count_trees_area = count_trees_area;
    }

    public void setCount_controls_open(int count_controls_open) {
        this.count_controls_open = count_controls_open;
    }

    public void setCount_measures_open(int count_measures_open) {
        this.count_measures_open = count_measures_open;
    }

    public void setCount_no_verkehrssicherheit(int count_no_verkehrssicherheit) {
        this.count_no_verkehrssicherheit = count_no_verkehrssicherheit;
    }

    public void setCount_not_verkehrssicher(int count_not_verkehrssicher) {
        this.count_not_verkehrssicher = count_not_verkehrssicher;
    }

    /**
     * Adds point trees and trees in areas, for example 12 + 30 = 42. count_areas counts areas, not
     * trees, and is not part of the sum.
     */
    public int getCount_all_trees() {
        return count_trees + count_trees_area;
    }

    public int getCount_trees() {
        return count_trees;
    }

    public int getCount_areas() {
        return count_areas;
    }

    public int getCount_trees_area() {
        return count_trees_area;
    }

    public int getCount_controls_open() {
        return count_controls_open;
    }

    public int getCount_measures_open() {
        return count_measures_open;
    }

    public int getCount_no_verkehrssicherheit() {
        return count_no_verkehrssicherheit;
    }

    public int getCount_not_verkehrssicher() {
        return count_not_verkehrssicher;
    }

    public Map<String, Integer> getCounts_trees_new_user() {
        return counts_trees_new_user;
    }

    /**
     * Value cached by the last setCounts_trees_new_user call, not read from the current map.
     */
    public int getCount_trees_new_user() {
        return count_trees_new_user;
    }

    /**
     * Stores the given map by reference and sums its values, for example {"a"=3, "b"=4} gives 7.
     * The map and each value must be non-null, because the loop unboxes every value. The total is
     * an int, so a very large sum wraps around.
     */
    public void setCounts_trees_new_user(Map<String, Integer> counts_trees_new_user) {
        this.counts_trees_new_user = counts_trees_new_user;
        this.count_trees_new_user = 0;
        for (int count : this.counts_trees_new_user.values()) {
            this.count_trees_new_user += count;
        }
    }

    public int getCount_trees_cut_user() {
        return count_trees_cut_user;
    }

    public Map<String, Integer> getCounts_trees_cut_user() {
        return counts_trees_cut_user;
    }

    /**
     * Same store-then-sum pattern as setCounts_trees_new_user, resetting the total to 0 first so
     * that repeated calls do not add up.
     */
    public void setCounts_trees_cut_user(Map<String, Integer> counts_trees_cut_user) {
        this.counts_trees_cut_user = counts_trees_cut_user;
        this.count_trees_cut_user = 0;
        for (int count : this.counts_trees_cut_user.values()) {
            this.count_trees_cut_user += count;
        }
    }

    public int getCount_trees_controlled_user() {
        return count_trees_controlled_user;
    }

    public Map<String, Integer> getCounts_trees_controlled_user() {
        return counts_trees_controlled_user;
    }
    /**
     * Same pattern again: the old total is discarded and rebuilt from the new map's values.
     */
    public void setCounts_trees_controlled_user(Map<String, Integer> counts_trees_controlled_user) {
        this.counts_trees_controlled_user = counts_trees_controlled_user;
        this.count_trees_controlled_user = 0;
        for (int count : this.counts_trees_controlled_user.values()) {
            this.count_trees_controlled_user += count;
        }
    }

    public Map<String, Integer> getCounts_mn_executed_user() {
        return counts_mn_executed_user;
    }

    public int getCount_mn_executed_user() {
        return count_mn_executed_user;
    }
    /**
     * The key is the localized text of R.string.durchgefuehrt, so the map must be keyed by that
     * same display text. Without that entry the count is 0.
     */
    public int getCountMnExecuteDurchgefuehrtUser() {
        Integer count = this.counts_mn_executed_user.get(RP.string(R.string.durchgefuehrt));
        return count == null ? 0 : count;
    }

    /**
     * Same pattern. getCountMnExecuteDurchgefuehrtUser reads a single key of this map, while this
     * total covers all keys.
     */
    public void setCounts_mn_executed_user(Map<String, Integer> counts_mn_executed_user) {
        this.counts_mn_executed_user = counts_mn_executed_user;
        this.count_mn_executed_user = 0;
        for (int count : this.counts_mn_executed_user.values()) {
            this.count_mn_executed_user += count;
        }
    }

    public String getDateText() {
        return date_text;
    }

    public void setDateText(String date_text) {
        this.date_text = date_text;
    }


    /**
     * Builds a Calendar in the default time zone and locale, then formats it with the shared
     * CProperties.FORMAT_DATE, so the text depends on device settings.
     */
    public String getDate_from() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date_from);
        return CProperties.FORMAT_DATE.format(c.getTime());
    }

    public void setDate_from(long date_from) {
        this.date_from = date_from;
    }

    /**
     * Same conversion as getDate_from, applied to date_till.
     */
    public String getDate_till() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date_till);
        return CProperties.FORMAT_DATE.format(c.getTime());
    }

    public void setDate_till(long date_till) {
        this.date_till = date_till;
    }
}
