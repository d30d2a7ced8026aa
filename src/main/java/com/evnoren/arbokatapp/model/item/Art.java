/*
 * Represents an Art entry by its art_b code, together with a count and a list index. Equality,
 * hashing and ordering use only art_b, so two Arts with the same art_b but different counts are
 * equal and collide in sets and maps.
 */
package com.evnoren.arbokatapp.model.item;

import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.tables.CodeTables;

import java.util.Objects;

public class Art implements Comparable<Art>{

    private String art_b;
    private String art_d;
    private int anzahl;

    /**
     * Stays at -1 until setIndex assigns a position.
     */
    private int index = -1;

    /**
     * This constructor leaves art_d null and anzahl at 0.
     */
    public Art(final String art_b){
        this.art_b = art_b;
    }

    /**
     * Null codes become empty strings and an anzahl of -1 becomes 0, e.g. (null, null, -1) yields
     * "", "" and 0.
     */
    public Art(String art_b, String art_d, int anzahl){
        if(art_b == null)
            art_b = "";
        if(art_d == null)
            art_d = "";
        if(anzahl == -1)
            anzahl = 0;

        this.art_b = art_b;
        this.art_d = art_d;
        this.anzahl = anzahl;
    }

    public static Art create(final String art_b, final String art_d, final int anzahl){
        return new Art(art_b, art_d, anzahl);
    }

    public String getArt_b() {
        return art_b;
    }
    /**
     * Ignores the stored art_d and asks CodeTables for the code that belongs to art_b.
     */
    public String getArt_d() {

        return CodeTables.getInstance().getOtherArtOf(FieldNames.art_b, art_b);
    }
    public int getAnzahl() {
        return anzahl;
    }
    public int getIndex(){
        return index;
    }

    public void setArt_b(String art_b) {
        this.art_b = art_b;
    }
    public void setAnzahl(int anzahl) {
        this.anzahl = anzahl;
    }
    public void setIndex(final int index){
        this.index = index;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Art art = (Art) o;
        return Objects.equals(art_b, art.art_b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(art_b);
    }

    /**
     * Orders lexically by art_b. An Art built with a null art_b through the one-argument
     * constructor throws a NullPointerException here.
     */
    @Override
    public int compareTo(Art o) {
        return this.art_b.compareTo(o.art_b);
    }
}
