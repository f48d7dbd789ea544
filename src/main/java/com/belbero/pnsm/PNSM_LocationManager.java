/*
 * Fetches the last known device location from the fused location provider and pushes it into an
 * RxJava subject supplied by the caller.
 */
package com.belbero.pnsm;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import io.reactivex.subjects.PublishSubject;

class PNSM_LocationManager {

    // region Variables

    private static final String TAG = "com.belbero.pnsm.PNSM_LocationManager";

    private Context context;
    private FusedLocationProviderClient fusedLocationProviderClient;

    // endregion Variables


    // region Life Cycle

    PNSM_LocationManager(Context context) {
        super();

        this.fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        this.context = context;
    }

    // endregion Life Cycle


    // region Methods

    void getLastLocation(final PublishSubject<Location> locationSubject) {
        // The lookup is asynchronous, so the method returns at once. The subject receives a value
        // later only when the lookup succeeds with a non-null location; on failure or when no
        // location is known, it gets nothing, not even an error or a completion.
        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    locationSubject.onNext(location);
                }
            }
        });
    }

    // endregion Methods

}
