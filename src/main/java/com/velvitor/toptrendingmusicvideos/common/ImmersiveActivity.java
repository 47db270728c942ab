/*
 * Hides the status and navigation bars each time an activity resumes, choosing the method by API
 * level. Below Jelly Bean it sets the window fullscreen flag. From Jelly Bean up to KitKat it sets
 * system UI flags and, through a listener and the handler, hides the bars again after they
 * reappear. From KitKat on it relies on sticky immersive mode, which hides the bars again by
 * itself.
 */
package com.velvitor.toptrendingmusicvideos.common;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class ImmersiveActivity extends AppCompatActivity {

    /**
     * Created in onCreate, which precedes onResume, so it exists before the visibility listener is
     * registered.
     */
    private Handler mHandler;
    /**
     * Re-applies the same four flags that the Jelly Bean branch sets in triggerImmersiveMode.
     */
    private Runnable mHideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the bars are hidden again after returning from another screen.
        triggerImmersiveMode();
    }

    /**
     * The suppression covers the deprecated window and system UI visibility calls.
     */
    @SuppressWarnings("deprecation")
    private void triggerImmersiveMode() {
        int sdkVersion = Build.VERSION.SDK_INT;

        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (sdkVersion < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            // A view keeps only one such listener, so registering on each resume replaces the
            // earlier one rather than stacking.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Once the bars reappear, hide them again after 3000 ms. Repeated
                            // changes restart the delay. The system clears the hide flags but
                            // keeps the layout ones.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                if (mHandler != null && mHideSystemUiRunnable != null) {
                                    mHandler.removeCallbacks(mHideSystemUiRunnable);
                                    mHandler.postDelayed(mHideSystemUiRunnable, 3000);
                                }
                            }
                        }
                    });
        } else {
            // With IMMERSIVE_STICKY a swipe shows the bars only briefly before the system hides
            // them again, so no listener or handler is needed here.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }


}
