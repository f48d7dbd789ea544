package com.belbero.pnsm;

import com.google.gson.annotations.Expose;

/**
 * Pairs the push token with the Bluetooth device name, both copied from PNSM_DeviceItem.
 */
@SuppressWarnings("unused")
class PNSM_DeviceTokenItem {

    // region Variables

    @Expose
    String token;

    @Expose
    String name;

    // endregion Variables


    // region Life Cycle

    PNSM_DeviceTokenItem(PNSM_DeviceItem item) {
        super();

        this.token = item.token;
        this.name = item.name;
    }

    // endregion Life Cycle

}
