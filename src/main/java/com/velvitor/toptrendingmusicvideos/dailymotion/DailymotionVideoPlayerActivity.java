/*
 * Plays one Dailymotion video in an immersive activity and keeps the screen on while it is shown.
 * The video id comes from the launching intent. Pausing and resuming the activity pauses and
 * resumes the player view.
 */
package com.velvitor.toptrendingmusicvideos.dailymotion;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.velvitor.toptrendingmusicvideos.R;
import com.velvitor.toptrendingmusicvideos.common.ImmersiveActivity;
import com.dailymotion.android.player.sdk.PlayerWebView;
import com.google.firebase.analytics.FirebaseAnalytics;

public class DailymotionVideoPlayerActivity extends ImmersiveActivity {

    @Override
  	protected void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
  		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

  		setContentView(R.layout.activity_dailymotion_video_player);

        mVideoView = findViewById(R.id.dailymotion_player_web_view);
        loadVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseVideoView();
    }

	@Override
	protected void onResume() {
		super.onResume();
        resumeVideoView();
	}

	@Override
	public void onBackPressed() {
        // The result code is set before super.onBackPressed finishes the activity, so it reaches
        // the caller.
        setResult(300);
		super.onBackPressed();

		FirebaseAnalytics.getInstance(this).logEvent("dailymotion_video_player_close", null);
	}

    private PlayerWebView mVideoView;
    private static final String EXTRA_VIDEO_ID = "dailymotion_video_id";

    private void loadVideo() {
        Intent launchIntent = getIntent();
        mVideoView.load(launchIntent.getStringExtra(EXTRA_VIDEO_ID));
    }

    private void pauseVideoView() {
        // Any exception from the player view is ignored so the activity lifecycle call still
        // completes.
        try {
            mVideoView.onPause();

        } catch(Exception e) {

        }
    }

    private void resumeVideoView() {
        try {
            mVideoView.onResume();

        } catch(Exception e) {

        }
    }
}
