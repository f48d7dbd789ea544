package com.belbero.pnsm;

import com.google.gson.annotations.Expose;

/**
 * Holds only the locale and language fields copied from a PNSM_DeviceItem.
 */
@SuppressWarnings("unused")
class PNSM_DeviceLanguageItem {

    // region Variables

    @Expose
    String locale;

    @Expose
    String language;

    @Expose
    String appLang;

    // endregion Variables


    // region Life Cycle

    PNSM_DeviceLanguageItem(PNSM_DeviceItem item) {
        super();

        this.locale = item.locale;
        this.language = item.language;
        this.appLang = item.appLang;
    }

    // endregion Life Cycle

}
