/*
 * Shared setup for activities. Each onCreate touches the disk cache, initializes the mobile ads
 * SDK and bumps the app-rating counter. It then starts a background task that deletes legacy
 * preferences, video lists and cache files.
 */
package com.velvitor.toptrendingmusicvideos.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velvitor.toptrendingmusicvideos.util.DiskCache;
import com.velvitor.toptrendingmusicvideos.util.Util;
import com.google.android.gms.ads.MobileAds;

import java.lang.ref.WeakReference;

public class BaseActivity extends AppCompatActivity {

    /**
     * Static and holding the context weakly, so the background task does not keep a finished
     * activity reachable; if the context has been collected, nothing is deleted.
     */
    private static class LegacyContentDeletionTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<Context> mContextWeakReference;

        public LegacyContentDeletionTask(WeakReference<Context> contextWeakReference) {
            this.mContextWeakReference = contextWeakReference;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context context = mContextWeakReference.get();
            if (context != null) {
                Util.removeLegacyPrefs(context);
                Util.removeLegacyJsonizedVideoList(context);
                Util.removeLegacyCacheFiles(context);
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DiskCache.getInstance(this);

        // Initialize the Google mobile ads SDK
        MobileAds.initialize(getApplicationContext());

        Util.incrementAppRatingCounter(this);

        // doInBackground runs off the UI thread, and a new task starts on every activity creation.
        new LegacyContentDeletionTask(new WeakReference<Context>(this)).execute();
    }
}
