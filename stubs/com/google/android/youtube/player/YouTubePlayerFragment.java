package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the YouTube Android Player API's fragment, which is not served here. The YouTube
 * app's player is a device program and is not rebuilt: when the app is installed, initialize hands
 * the listener a player that shows the id of the video it was asked to load; else it reports why.
 */
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private TextView mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new TextView(getActivity());
        return mView;
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getActivity());
        if (result != YouTubeInitializationResult.SUCCESS) {
            listener.onInitializationFailure(this, result);
            return;
        }
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            @Override
            public void release() {
            }

            @Override
            public void setFullscreen(boolean fullscreen) {
            }

            @Override
            public void setShowFullscreenButton(boolean show) {
            }

            @Override
            public void setPlayerStyle(PlayerStyle style) {
            }

            @Override
            public void loadVideo(String videoId) {
                mView.setText(videoId);
            }
        }, false);
    }
}
