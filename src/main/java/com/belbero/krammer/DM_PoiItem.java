package com.belbero.krammer;

import com.google.gson.annotations.SerializedName;

/**
 * One nearby place; openingHours is filled from the JSON key opening_hours.
 */
class DM_PoiItem {

    Geometry geometry;

    String name;

    String vicinity;

    @SerializedName("opening_hours")
    OpeningHours openingHours;

}
