/*
 * Holds one category: its hash, a display name, an index and a selection flag. Under Gson's Expose
 * rules only the hash is written out, name and index are only read in, and selected is neither
 * written nor read.
 */
package com.belbero.pnsm;

import com.google.gson.annotations.Expose;

public class PNSM_CategoryItem {

    // region Variables

    @Expose
    String hash;

    @Expose(serialize = false)
    private String name;

    @Expose(serialize = false)
    private int index;

    @Expose(serialize = false, deserialize = false)
    public boolean selected = false;

    // endregion Variables


    // region Life Cycle

    PNSM_CategoryItem(String hash, String name, int index) {
        super();

        this.hash = hash;
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    // endregion Life Cycle


    // region Methods

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    // endregion Methods

}
