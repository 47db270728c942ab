package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Mobile Ads SDK's entry point, which is not served here. An ad service is not
 * rebuilt: this starts nothing and reaches no network.
 */
public class MobileAds {

    public static void initialize(Context context) {
    }
}
