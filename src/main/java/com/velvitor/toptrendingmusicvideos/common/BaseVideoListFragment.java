/*
 * Base fragment for a video list page: it opens the right player for a tapped video and, when the
 * player returns, decides whether to ask the user to rate the app. startVideoPlayerActivity picks
 * the player from the id key and YouTube service availability, and starts it with request code
 * 100. onActivityResult handles only that code, and the rate-dialog callbacks reset the rating
 * counter and send the user to the store listing. Shared helpers cover the progress bar, the
 * empty-list text and sharing.
 */
package com.velvitor.toptrendingmusicvideos.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velvitor.toptrendingmusicvideos.R;
import com.velvitor.toptrendingmusicvideos.VideoListFragmentPagerAdapter;
import com.velvitor.toptrendingmusicvideos.dailymotion.DailymotionVideoPlayerActivity;
import com.velvitor.toptrendingmusicvideos.util.Util;
import com.velvitor.toptrendingmusicvideos.youtube.YoutubePlayerWebViewActivity;
import com.velvitor.toptrendingmusicvideos.youtube.YoutubeVideoPlayerActivity;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public abstract class BaseVideoListFragment extends Fragment implements View.OnClickListener,
        VideoListFragmentPagerAdapter.FragmentPageVisibilityChangedListener,
        RateAppDialogFragment.RateAppDialogListener {

    protected ProgressBar mProgressBar;

    protected RecyclerView mVideoListRecyclerView;

    protected TextView mEmptyListTextView;

    /**
     * Taken once in onCreate and not refreshed afterwards by this class.
     */
    protected Locale mCurrentLocale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrentLocale = Util.getCurrentLocale();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 100) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // A result of 200 skips the rating logic. Any other code, including RESULT_CANCELED (0)
        // from a player that sets no result, either shows the dialog when canRateApp allows it or
        // adds one to the counter.
        if (resultCode != 200) {
            if (Util.canRateApp(getContext())) {
                showAppRatingDialog();
                FirebaseAnalytics.getInstance(getContext()).logEvent("show_rate_app_dialog", null);
            } else {
                Util.incrementAppRatingCounter(getContext());
            }
        }
    }

    @Override
    public void onRateAppButtonClick() {
        // Reset before leaving, so the rating counter starts over whether or not the user goes on
        // to rate.
        Util.resetAppRatingCounter(getContext());

        //The app will launch in the Google Play app
        Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK opens the store in its own task rather than on top of this app's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            FirebaseAnalytics.getInstance(getContext()).logEvent("continue_to_rate_app", null);
        } catch (ActivityNotFoundException e) {
            //If the Google Play app is not installed on the device, the app will launch in the browser
            uri = Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName());
            intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            FirebaseAnalytics.getInstance(getContext()).logEvent("continue_to_rate_app", null);
        }
    }

    @Override
    public void onRateAppDialogCancelled() {
        // Cancelling also restarts the counter, so a cancelled dialog and a rate click leave the
        // counter in the same state.
        Util.resetAppRatingCounter(getContext());
        FirebaseAnalytics.getInstance(getContext()).logEvent("cancel_rate_app", null);
    }

    protected void showAppRatingDialog() {
        // Posts the dialog to the UI thread when called from another thread; on the UI thread it
        // runs at once.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RateAppDialogFragment rateAppDialogFragment = new RateAppDialogFragment();
                rateAppDialogFragment.setRateAppDialogListener(BaseVideoListFragment.this);
                rateAppDialogFragment.show(getFragmentManager(), "rate_app_dialog_fragment");
            }
        });
    }

    protected void showProgressBar() {
        // The progress bar may be unset, so both progress helpers check for null first.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    protected void showEmptyListTextView() {
        mEmptyListTextView.setVisibility(View.VISIBLE);
    }

    protected void hideEmptyListTextView() {
        mEmptyListTextView.setVisibility(View.GONE);
    }


    protected void shareVideo(String shareMessage) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Plain-text content makes the chooser list the apps that accept shared text.
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_dialog_title)));
    }

    protected void startVideoPlayerActivity(String videoIdKey, String videoId) {
        Intent watchVideoIntent;
        // The key doubles as the extra's name: "dailymotion_video_id" selects the Dailymotion
        // player, and any other key goes to a YouTube player.
        if ("dailymotion_video_id".equals(videoIdKey)) {
            watchVideoIntent = new Intent(getContext(), DailymotionVideoPlayerActivity.class);
        } else {
            YouTubeInitializationResult youtubeApiResult = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getContext());
            // When the YouTube API service check does not return SUCCESS, the WebView-based player
            // is used instead of the native one.
            if (youtubeApiResult != YouTubeInitializationResult.SUCCESS) {
                watchVideoIntent = new Intent(getContext(), YoutubePlayerWebViewActivity.class);
            } else {
                watchVideoIntent = new Intent(getContext(), YoutubeVideoPlayerActivity.class);
            }
        }
        watchVideoIntent.putExtra(videoIdKey, videoId);
        // Request code 100 is the one onActivityResult checks before running the rating logic.
        startActivityForResult(watchVideoIntent, 100);
    }
}
