package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Stand-in for the YouTube Android Player API, which is not served here; the player is the YouTube
 * app's, a device program that is not rebuilt. The one failure is a missing YouTube app, which the
 * user can mend by installing it.
 */
public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING;

    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Install the YouTube app to play this video.").create();
    }
}
