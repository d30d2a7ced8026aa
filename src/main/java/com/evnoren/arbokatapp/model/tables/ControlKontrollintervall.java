/*
 * Lazily created singleton caching control intervals as a map from physiologie to
 * sicherheitserwartung to an interval value. init replaces the whole map with a fresh query.
 */
package com.evnoren.arbokatapp.model.tables;

import com.evnoren.arbokatapp.control.LocalDBHandler;

import java.util.HashMap;
import java.util.Map;

public class ControlKontrollintervall {
    private static ControlKontrollintervall controlKontrollintervall = null;
    private Map<String, Map<String, Integer>> intervalle = new HashMap<>();

    private ControlKontrollintervall() {
    }

    public static ControlKontrollintervall getInstance() {
        if (controlKontrollintervall == null) {
            controlKontrollintervall = new ControlKontrollintervall();
        }

        return controlKontrollintervall;
    }


    public void init() {
        this.intervalle = LocalDBHandler.getInstance().queryKontrollintervalle();
    }

    /**
     * Returns 0 when either key or the inner map is missing. For example, with {"A"={"B"=12}},
     * ("A","B") gives 12 and ("A","C") gives 0.
     */
    public int getKontrollintervall(String physiologie, String sicherheitserwartung) {
        if (this.intervalle.containsKey(physiologie) && this.intervalle.get(physiologie) != null && this.intervalle.get(physiologie).containsKey(sicherheitserwartung)) {
            return this.intervalle.get(physiologie).get(sicherheitserwartung);
        }

        return 0;
    }
}
