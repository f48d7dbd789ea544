// Stand-in for the YouTube Android Player API's YouTubePlayer, which no registry serves: the
// player handed out by YouTubePlayerView, with the listener and provider types of its
// initialization.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /**
     * Loads a video without starting playback.
     */
    void cueVideo(String videoId);

    /**
     * Something that can initialize a player, such as YouTubePlayerView.
     */
    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }
}
