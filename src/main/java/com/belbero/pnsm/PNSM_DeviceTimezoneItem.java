package com.belbero.pnsm;

import com.google.gson.annotations.Expose;

/**
 * Holds only the timezone ID copied from a PNSM_DeviceItem, e.g. "Europe/Berlin".
 */
@SuppressWarnings("unused")
class PNSM_DeviceTimezoneItem {

    // region Variables

    @Expose
    String timezone = "";

    // endregion Variables


    // region Life Cycle

    PNSM_DeviceTimezoneItem(PNSM_DeviceItem item) {
        super();

        this.timezone = item.timezone;
    }

    // endregion Life Cycle

}
