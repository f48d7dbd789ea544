package com.belbero.pnsm;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
class PNSM_CategoryList {

    // region Variables

    @Expose
    List<String> categories;

    // endregion Variables


    // region Life Cycle

    PNSM_CategoryList(List<String> categories) {
        super();

        // Copies the list, so later changes to the caller's list don't alter this one. A null
        // argument throws.
        this.categories = new ArrayList<>();
        this.categories.addAll(categories);
    }

    // endregion Life Cycle

}
