package com.belbero.pnsm;

import com.google.gson.annotations.Expose;

/**
 * Serializes to a single boolean field named tester.
 */
@SuppressWarnings("unused")
class PNSM_DeviceTester {

    // region Variables

    @Expose
    private boolean tester;

    // endregion Variables


    // region Life Cycle

    PNSM_DeviceTester(boolean value) {
        super();

        this.tester = value;
    }

    // endregion Life Cycle

}
