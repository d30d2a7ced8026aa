/*
 * Keeps one lazily created, shared cache of Geometrie lists keyed by a token string. init()
 * replaces the whole map with the result of LocalDBHandler's geometry query, and addPunkte puts in
 * or overwrites single entries.
 */
package com.evnoren.arbokatapp.model.tables;

import com.evnoren.arbokatapp.control.LocalDBHandler;
import com.evnoren.arbokatapp.model.Geometrie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TblGeometrien {

    private static TblGeometrien self;
    private Map<String, List<Geometrie>> punkte = new HashMap<>();

    private TblGeometrien() {
    }

    public static TblGeometrien getInstance() {
        if(self == null)
            self = new TblGeometrien();

        return self;
    }

    public void init(){
        punkte = LocalDBHandler.getInstance().queryGeometrien();
    }

    public List<Geometrie> getPunkte(String token){
        // An unknown token yields a fresh empty list that is not stored, so adding to it leaves
        // the cache unchanged.
        if (punkte.containsKey(token))
            return punkte.get(token);
        else
            return new ArrayList<Geometrie>();
    }

    public void addPunkte(String token, List<Geometrie> geometrien){
        punkte.put(token, geometrien);
    }

}
