/*
 * Activity that plays, full screen, the video whose id arrives in the "youtube_video_id" intent
 * extra. onCreate keeps the screen on, finds the player fragment and starts initialization with
 * the API key. On success the player is stored and the video loaded, unless the player was
 * restored. A recoverable failure shows the library's error dialog with request code 1, and
 * onActivityResult retries initialization for that code. The player is released in onDestroy.
 */
package com.velvitor.toptrendingmusicvideos.youtube;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.velvitor.toptrendingmusicvideos.R;
import com.velvitor.toptrendingmusicvideos.common.ImmersiveActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

public class YoutubeVideoPlayerActivity extends ImmersiveActivity implements YouTubePlayer.OnInitializedListener {
    private YouTubePlayerFragment mYouTubePlayerFragment;
    private YouTubePlayer mYouTubePlayer;
    private String mApiKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the screen always awake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_youtube_video_player);

        mApiKey = getString(R.string.youtube_api_key);
        // YouTubePlayerFragment is a platform fragment, so it is looked up through
        // getFragmentManager and not through a support manager.
        mYouTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_fragment);
        initialize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mYouTubePlayer != null)
            mYouTubePlayer.release();
    }

    @Override
    public void onBackPressed() {
        // The result code 300 is set before super.onBackPressed finishes the activity, so the
        // caller receives it.
        setResult(300);
        super.onBackPressed();
        FirebaseAnalytics.getInstance(this).logEvent("youtube_video_player_close", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the one passed to getErrorDialog, so initialization is retried
        // after the user deals with the error.
        if (requestCode == 1) {
            initialize();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer youTubePlayer, boolean wasRestored) {

        mYouTubePlayer = youTubePlayer;
        // When wasRestored is true the player has kept its earlier state, so loading the video
        // again would restart playback.
        if (!wasRestored) {
            playVideo();
        }

    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {

        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, 1).show();
        } else {
            Toast.makeText(this, R.string.video_play_error, Toast.LENGTH_LONG).show();
        }
    }

    private void initialize() {
        mYouTubePlayerFragment.initialize(mApiKey, this);
    }

    private void playVideo() {
        String videoId = getIntent().getStringExtra("youtube_video_id");
        mYouTubePlayer.setFullscreen(true);
        // The player is forced into full screen and the fullscreen button is hidden, so the user
        // cannot switch out of full screen.
        mYouTubePlayer.setShowFullscreenButton(false);
        mYouTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
        mYouTubePlayer.loadVideo(videoId);
    }
}
