package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the YouTube Android Player API, which is not served here: the player service is
 * there when the YouTube app's package is installed on the device.
 */
public class YouTubeApiServiceUtil {

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.youtube", 0);
            return YouTubeInitializationResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return YouTubeInitializationResult.SERVICE_MISSING;
        }
    }
}
