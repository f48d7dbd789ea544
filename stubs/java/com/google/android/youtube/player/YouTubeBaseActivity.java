// Stand-in for the YouTube Android Player API's YouTubeBaseActivity, which no registry serves:
// a plain Activity, the base class that screens holding a YouTubePlayerView extend.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
