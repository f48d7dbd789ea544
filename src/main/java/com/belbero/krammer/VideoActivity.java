/*
 * Plays one YouTube video. It reads the video id from the YOUTUBE extra, initializes the player
 * view, and cues that video once the player is ready. Initialization failures are shown in a toast
 * and logged.
 */
package com.belbero.krammer;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class VideoActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    /**
     * Read only on first creation; null when the intent carries no extras.
     */
    private String youtube;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        // After recreation the extras are not read again, so youtube keeps its initial null.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                youtube = null;
            } else {
                youtube = extras.getString("YOUTUBE");
            }
        }

        YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_view);
        youTubePlayerView.initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    /**
     * Cues the video without starting playback, and only when the player did not restore its own
     * state. It relies on youtube from onCreate.
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        if (!wasRestored) {
            player.cueVideo(youtube);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // The failure reason is shown and goes to the debug log.
        String errorMessage = errorReason.toString();
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        Log.d("errorMessage:", errorMessage);
    }
}
