/*
 * Checks what happens around the players. Each test starts with MainActivity launched against a
 * local ApiServer and its YouTube list filled, taps a row, reads the intent MainActivity started
 * for a result, and sets that player activity up by hand. back() then feeds the player's result
 * code to MainActivity, which drives the rating counter and prompt: 300 comes from a normal back
 * press, and 200 from a player that closed on a load error. Other tests cover the embed URLs,
 * WebView errors, system bars on API 17, the YouTube app's player and sharing.
 */
package com.velvitor.toptrendingmusicvideos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.WindowManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.tabs.TabLayout;
import com.velvitor.toptrendingmusicvideos.dailymotion.DailymotionVideoPlayerActivity;
import com.velvitor.toptrendingmusicvideos.youtube.YoutubePlayerWebViewActivity;
import com.velvitor.toptrendingmusicvideos.youtube.YoutubeVideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;

import server.ApiServer;

import static com.velvitor.toptrendingmusicvideos.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerShareAndRatingTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    private ApiServer mServer;
    private MainActivity mActivity;

    @Before
    public void launchWithServer() throws Exception {
        mServer = ApiServer.start(DATA);
        mActivity = launch().get();
        // Every test begins with rows on page 0, so row 0 can be tapped at once.
        waitForRows(mActivity, 0);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }


    /**
     * Taps the first row of a page and opens the player that it asked for.
     */
    @SuppressWarnings("unchecked")
    private Activity play(int page) throws Exception {
        row(waitForRows(mActivity, page), 0).performClick();
        // Robolectric records the start instead of opening the player, so the activity named by
        // the intent is built and set up here with that same intent.
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    private void back(Activity player) {
        player.onBackPressed();
        // A player must finish on back, or no result would reach MainActivity.
        assertTrue(player.isFinishing());
        // Hands the player's result code to MainActivity, as a return from startActivityForResult
        // would.
        shadowOf(mActivity).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), null);
        // Runs what the result posted, such as the rating dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dailymotionRowPlaysInDailymotionPlayerAndBackReturns300() throws Exception {
        ((TabLayout) mActivity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Page 1 is the Dailymotion list, whose first row has the id x8dm002.
        Activity player = play(1);

        assertTrue(player instanceof DailymotionVideoPlayerActivity);
        ShadowWebView webView = shadowOf((WebView) player.findViewById(R.id.dailymotion_player_web_view));
        assertTrue(webView.getLastLoadedUrl().startsWith("https://www.dailymotion.com/embed/video/x8dm002"));
        // The player keeps the screen on while it is open.
        assertNotEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        player.onBackPressed();
        // A plain back press gives result 300.
        assertEquals(300, shadowOf(player).getResultCode());
    }

    @Test
    public void youtubeRowPlaysInTheEmbedPageWithoutTheYoutubeApp() throws Exception {
        Activity player = play(0);

        assertTrue(player instanceof YoutubePlayerWebViewActivity);
        ShadowWebView webView = shadowOf((WebView) player.findViewById(R.id.player_webview));
        // Without the YouTube app installed, the row opens the embed page with autoplay on.
        assertTrue(webView.getLastLoadedUrl().startsWith("https://www.youtube.com/embed/ytUS0000002?autoplay=1"));
        // The embed page is loaded with the YouTube site as its Referer.
        assertEquals("https://www.youtube.com", webView.getLastAdditionalHttpHeaders().get("Referer"));
        player.onBackPressed();
        assertEquals(300, shadowOf(player).getResultCode());
    }

    private static WebResourceRequest request(String url, boolean forMainFrame) {
        // getUrl gives the parsed url, and every other call answers forMainFrame, which is what
        // isForMainFrame returns here.
        return (WebResourceRequest) Proxy.newProxyInstance(PlayerShareAndRatingTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : forMainFrame);
    }

    @Test
    public void embedPageLoadErrorToastsReturns200AndClosesWhereASubResourceErrorDoesNot() throws Exception {
        Activity player = play(0);
        WebView webView = player.findViewById(R.id.player_webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };

        // An image request that is not for the main frame: neither its network error nor its 404
        // may close the player.
        WebResourceRequest image = request("https://i.ytimg.com/missing.png", false);
        client.onReceivedError(webView, image, error);
        client.onReceivedHttpError(webView, image, new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        assertFalse(player.isFinishing());

        // The same error on the main frame ends playback.
        client.onReceivedError(webView, request("https://www.youtube.com/embed/x", true), error);

        assertEquals("The video could not be played.", ShadowToast.getTextOfLatestToast());
        // 200 marks a failed play, which the rating tests expect not to be counted.
        assertEquals(200, shadowOf(player).getResultCode());
        assertTrue(player.isFinishing());
    }

    @Test
    public void onApi17APlayerHidesTheSystemBarsAgainSecondsAfterTheyComeBack() throws Exception {
        row(waitForRows(mActivity, 0), 0).performClick();
        // Paused after setup, so that the next resume runs under the changed SDK level.
        ActivityController<YoutubePlayerWebViewActivity> player = Robolectric.buildActivity(YoutubePlayerWebViewActivity.class,
                shadowOf(mActivity).getNextStartedActivityForResult().intent).setup().pause();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is 17 only around resume, so onResume takes its API 17 path. The real value
        // comes back in finally because the field is static.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR1);
        try {
            player.resume();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // A touch brings the bars back: the system clears the hide flags and keeps the layout ones.
        View decorView = player.get().getWindow().getDecorView();
        // The layout flags stay while the fullscreen and hide-navigation flags are cleared, as the
        // system does when the bars reappear.
        int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(layoutFlags);
        decorView.dispatchSystemUiVisibilityChanged(layoutFlags);
        // Four seconds of main-looper time let a delayed re-hide run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // The fullscreen flag is set again, so the bars were hidden once more.
        assertNotEquals(0, decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void youtubeRowPlaysInTheYoutubeAppsPlayerWhenInstalled() throws Exception {
        PackageInfo youtubeApp = new PackageInfo();
        youtubeApp.packageName = "com.google.android.youtube";
        // With this package installed, the row opens the YouTube app's player instead of the embed
        // page.
        shadowOf(mContext.getPackageManager()).installPackage(youtubeApp);

        Activity player = play(0);

        assertTrue(player instanceof YoutubeVideoPlayerActivity);
        // The player's youtube_fragment view is expected to be a TextView holding the first row's
        // video id.
        assertEquals("ytUS0000002", ((android.widget.TextView) player.getFragmentManager().findFragmentById(R.id.youtube_fragment).getView()).getText());
        player.onBackPressed();
        assertEquals(300, shadowOf(player).getResultCode());
    }

    @Test
    public void shareOpensAChooserWithThePlatformsUrlAndTitle() throws Exception {
        row(list(mActivity, 0), 0).findViewById(R.id.share_btn).performClick();
        // The share button starts a chooser whose EXTRA_INTENT carries the shared text.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The YouTube text holds a watch URL with the video id, and the title.
        assertTrue(text, text.contains("https://www.youtube.com/watch?v=ytUS0000002") && text.contains("Mara Quinn - Paper Planes (Live Session)"));

        ((TabLayout) mActivity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        row(waitForRows(mActivity, 1), 0).findViewById(R.id.share_btn).performClick();
        text = ((Intent) shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Dailymotion's text uses its /video/ URL instead.
        assertTrue(text, text.contains("https://www.dailymotion.com/video/x8dm002") && text.contains("DJ Orbit - Midnight Drive (Club Mix)"));
    }

    @Test
    public void ratingPromptAtTenCountsWhenAPlayerReturnsAndRateNowOpensTheStore() throws Exception {
        metadata().edit().putInt("rate_app_counter", 9).commit();
        // The return that brings the counter from 9 to 10 shows no prompt yet.
        back(play(0));
        assertEquals(10, metadata().getInt("rate_app_counter", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        back(play(0));
        // The next normal return, with the counter already at 10, shows the prompt.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(mActivity).getNextStartedActivity();
        // Rate now opens the store page for this package.
        assertEquals("market://details?id=com.velvitor.toptrendingmusicvideos", store.getDataString());
        // The counter is 0, not removed; with -1 as the default, a missing key would read as -1.
        assertEquals(0, metadata().getInt("rate_app_counter", -1));
    }

    @Test
    public void remindLaterResetsTheCountAndResult200SkipsIt() throws Exception {
        metadata().edit().putInt("rate_app_counter", 10).commit();
        // Result 200 from a failed play neither counts nor prompts, even though the counter is
        // already 10.
        shadowOf(mActivity).receiveResult(play(0).getIntent(), 200, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(10, metadata().getInt("rate_app_counter", 0));

        back(play(0));
        // Remind later, the negative button, also resets the counter to 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, metadata().getInt("rate_app_counter", -1));
    }
}
