/*
 * ArrayList of symptom strings whose contains() ignores case and surrounding whitespace.
 */
package com.evnoren.arbokatapp.model;

import java.util.ArrayList;
import java.util.Collection;

public class SymptomeList extends ArrayList<String> {

    public SymptomeList(){
        super();
    }

    public SymptomeList(Collection<? extends String> col){
        super(col);
    }

    /**
     * " Riss " matches a stored "riss". Only contains is overridden, so indexOf and remove still
     * use exact equals. A null argument throws NullPointerException, and a non-String throws
     * ClassCastException.
     */
    @Override
    public boolean contains(Object o) {
        String value = (String) o;
        for(String c: this){
            if (value.trim().equalsIgnoreCase(c.trim())){
                return true;
            }
        }
        return false;
    }
}
