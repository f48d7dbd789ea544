/*
 * Gson model: an address read from formatted_address, plus a geometry.
 */
package com.belbero.krammer;

import com.google.gson.annotations.SerializedName;

class SearchItem {

    @SerializedName("formatted_address")
    String address;

    Geometry geometry;

}
