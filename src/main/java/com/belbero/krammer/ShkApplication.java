/*
 * At app start, sets up the shared API client and the Flurry and PNSM libraries before any screen
 * runs.
 */
package com.belbero.krammer;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.belbero.pnsm.PNSM;

public class ShkApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Created first so that ApiController.defaultInstance(), which the fragments call, is
        // ready.
        ApiController.createInstance(new RetrofitInstance(this).getApiService());

        // Flurry captures uncaught exceptions, logs verbosely, and keeps a session going if the
        // app returns within 30000 ms.
        new FlurryAgent.Builder()
                .withDataSaleOptOut(false)
                .withCaptureUncaughtExceptions(true)
                .withIncludeBackgroundSessionsInMetrics(true)
                .withLogLevel(Log.VERBOSE)
                .withPerformanceMetrics(FlurryPerformance.ALL)
                .withContinueSessionMillis(30000)
                .build(this, "YOUR_FLURRY_API_KEY");

        PNSM.build(this, "YOUR_PNSM_APP_ID", false);
        PNSM.shared().setIcon(R.drawable.ic_stat_name);
    }
}
