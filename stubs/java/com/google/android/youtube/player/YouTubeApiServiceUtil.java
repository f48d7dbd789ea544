// Stand-in for the YouTube Android Player API's YouTubeApiServiceUtil, which no registry serves:
// the player stand-in needs no YouTube service, so the service always counts as available.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {

    private YouTubeApiServiceUtil() {
    }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SUCCESS;
    }
}
