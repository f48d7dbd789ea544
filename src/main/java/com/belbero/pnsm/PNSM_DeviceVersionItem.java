package com.belbero.pnsm;

import com.google.gson.annotations.Expose;

/**
 * Holds the fixed app version and the API level copied from PNSM_DeviceItem.
 */
@SuppressWarnings("unused")
class PNSM_DeviceVersionItem {

    // region Variables

    @Expose
    String appVersion = "";

    @Expose
    String systemVersion = "";

    // endregion Variables


    // region Life Cycle

    PNSM_DeviceVersionItem(PNSM_DeviceItem item) {
        super();

        this.appVersion = item.appVersion;
        this.systemVersion = item.systemVersion;
    }

    // endregion Life Cycle

}
