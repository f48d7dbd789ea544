// Stand-in for the YouTube Android Player API's YouTubeInitializationResult, which no registry
// serves: the outcome of a service check or of a player initialization.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
