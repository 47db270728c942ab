package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API, which is not served here: the calls that the app
 * makes on the YouTube app's player.
 */
public interface YouTubePlayer {

    enum PlayerStyle {
        DEFAULT
    }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    void release();

    void setFullscreen(boolean fullscreen);

    void setShowFullscreenButton(boolean show);

    void setPlayerStyle(PlayerStyle style);

    void loadVideo(String videoId);
}
