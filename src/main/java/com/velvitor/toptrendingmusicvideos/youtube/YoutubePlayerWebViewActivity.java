/*
 * Plays one YouTube video by loading its embed page, with autoplay, in a full-window WebView
 * inside an ImmersiveActivity, and keeps the screen on while it plays. The video id comes from the
 * intent extra "youtube_video_id". A progress bar shows from page start to page finish. The caller
 * learns the outcome through result codes: 300 when the user presses back, and 200 after a toast
 * when the main page fails to load. The WebView is paused and resumed with the activity lifecycle.
 */
package com.velvitor.toptrendingmusicvideos.youtube;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velvitor.toptrendingmusicvideos.R;
import com.velvitor.toptrendingmusicvideos.common.ImmersiveActivity;
import com.velvitor.toptrendingmusicvideos.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class YoutubePlayerWebViewActivity extends ImmersiveActivity {

    private WebView mWebView;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player_web_view);
        mProgressBar=findViewById(R.id.progress_bar);
        initWebView();
        loadVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseWebView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeWebView();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed() finishes the activity, so the caller
        // receives 300.
        setResult(300);
        super.onBackPressed();
        FirebaseAnalytics.getInstance(this).logEvent("youtube_video_player_close",null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        mWebView = findViewById(R.id.player_webview);
        WebSettings webSettings = mWebView.getSettings();
        // The embed player page needs JavaScript to play the video.
        webSettings.setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showProgressBar();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideProgressBar();
            }

            // These overloads are only called on API 23 and above. They also fire for failed
            // sub-resources, but only a failure of the page itself closes the player.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // A failed image or script request is ignored here. Only a failure of the page
                // itself shows the error toast and closes the player.
                if (!request.isForMainFrame()) {
                    return;
                }
                hideProgressBar();
                Util.showToastMessage(YoutubePlayerWebViewActivity.this, getString(R.string.video_play_error));
                // A result of 200 tells the caller that playback failed. The HTTP error handler
                // below does the same for an error status on the main page.
                setResult(200);
                finish();
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (!request.isForMainFrame()) {
                    return;
                }
                hideProgressBar();
                Util.showToastMessage(YoutubePlayerWebViewActivity.this, getString(R.string.video_play_error));
                setResult(200);
                finish();
            }
        });
    }

    private void loadVideo(){
        String videoId=getIntent().getStringExtra("youtube_video_id");
        Map<String,String> extraHeaders=new HashMap<>();
        // The request for the embed page carries a Referer header naming youtube.com.
        extraHeaders.put("Referer","https://www.youtube.com");
        // autoplay=1 starts playback once the page loads, fs=0 hides the player's full-screen
        // button, and iv_load_policy=3 turns off video annotations.
        mWebView.loadUrl("https://www.youtube.com/embed/"+videoId + "?autoplay=1&fs=0&rel=0&showinfo=0&iv_load_policy=3",extraHeaders);
    }

    private void pauseWebView(){
        try{
            mWebView.onPause();
        } catch (Exception e){}
        // pauseTimers pauses JavaScript timers for every WebView in the process, not just this
        // one. resumeWebView must undo it in onResume, or other WebViews stay frozen.
        mWebView.pauseTimers();
    }

    private void resumeWebView(){
        try{
            mWebView.onResume();
        } catch (Exception e){}
        mWebView.resumeTimers();
    }

    private void showProgressBar(){
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar(){
        mProgressBar.setVisibility(View.GONE);
    }
}
