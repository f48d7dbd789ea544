package com.belbero.pnsm;

/**
 * Groups an item with its file path, URL path and hash. The empty constructor leaves every field
 * null.
 */
class PNSM_StorableItem {

    // region Variables

    Object item;
    String filePath;
    String urlPath;
    String hash;

    // endregion Variables


    // region Life Cycle

    PNSM_StorableItem() {
        super();
    }

    PNSM_StorableItem(Object item, String filePath, String urlPath, String hash) {
        this.item = item;
        this.filePath = filePath;
        this.urlPath = urlPath;
        this.hash = hash;
    }

    // endregion Life Cycle

}
