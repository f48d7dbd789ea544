/*
 * Location categories for the filter screen; get() gives the fixed string each one sends to the
 * location list query and matches in an item's type text, with null for Alle.
 */
package com.belbero.krammer;

public enum LocationType {
    Alle,
    Abhollager,
    Ausstellung,
    Niederlassung,
    Zentrale;

    public String get() {
        switch(this){
            case Abhollager:
                return "880";
            case Ausstellung:
                return "881";
            case Niederlassung:
                return "1222";
            case Zentrale:
                return "1223";
            case Alle:
                return null;
        }
        return null;
    }
}
