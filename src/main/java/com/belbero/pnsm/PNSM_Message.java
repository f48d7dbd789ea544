package com.belbero.pnsm;

import com.google.gson.annotations.Expose;

/**
 * Serializes a message hash together with a status string, both fixed at construction.
 */
@SuppressWarnings("unused")
class PNSM_Message {

    // region Variables

    @Expose
    private String hash;

    @Expose
    private String status;

    // endregion Variables


    // region Life Cycle

    PNSM_Message(String hash, String status) {
        super();

        this.hash = hash;
        this.status = status;
    }

    // endregion Life Cycle

}
