package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the Mobile Ads SDK's banner, which is not served here. An ad service is not
 * rebuilt: the banner stays an empty grey strip, and each request is only logged, with no network.
 */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFBDBDBD);
    }

    public void loadAd(AdRequest adRequest) {
        Log.i("AdView", "loadAd");
    }
}
