package com.belbero.pnsm;

import android.location.Location;

import com.google.gson.annotations.Expose;

/**
 * Serialized as lat and lon in degrees, taken from the given Location. A null location throws.
 */
@SuppressWarnings("unused")
class PNSM_DeviceLocationItem {

    // region Variables

    @Expose
    private double lat;

    @Expose
    private double lon;

    // endregion Variables


    // region Life Cycle

    PNSM_DeviceLocationItem(Location location) {
        super();

        this.lat = location.getLatitude();
        this.lon = location.getLongitude();
    }

    // endregion Life Cycle

}
