/*
 * Gson model that maps the JSON key open_now to the string isOpen.
 */
package com.belbero.krammer;

import com.google.gson.annotations.SerializedName;

class OpeningHours {
    @SerializedName("open_now") String isOpen;
}
