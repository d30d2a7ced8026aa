/*
 * Immutable text plus a flag stored inverted: isVerkehrssicher returns true when the constructor
 * got not_verkehrssicher false.
 */
package com.evnoren.arbokatapp.model.item;

public class SymbolDataItem {
    private final String nKontrolle_Text;
    private final boolean not_verkehrssicher;

    public SymbolDataItem(String nKontrolle_Text, boolean not_verkehrssicher) {
        this.nKontrolle_Text = nKontrolle_Text;
        this.not_verkehrssicher = not_verkehrssicher;
    }

    public String getnKontrolle_Text() {
        return nKontrolle_Text;
    }

    public boolean isVerkehrssicher() {
        return !this.not_verkehrssicher;
    }
}
