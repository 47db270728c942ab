/*
 * Drives MainActivity end to end under Robolectric against a local ApiServer fed from the JSON in
 * DATA. It checks the toolbar, the two tabbed pages, the ad requests seen in the AdView log, the
 * rating counter, the removal of old files and preferences, and the rows each page binds. Every
 * test gets a fresh server in startServer and loses it in stopServer; tests that need other data
 * stop it and start another on a temp file. Rows are compared through rowText as title, views,
 * likes, dislikes and duration, with "-" for a hidden view.
 */
package com.velvitor.toptrendingmusicvideos;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velvitor.toptrendingmusicvideos.dailymotion.DailymotionVideoListFragment;
import com.velvitor.toptrendingmusicvideos.util.DiskCache;
import com.velvitor.toptrendingmusicvideos.util.Util;
import com.velvitor.toptrendingmusicvideos.youtube.YoutubeVideoListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Locale;

import server.ApiServer;

import static com.velvitor.toptrendingmusicvideos.TestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Some tests replace this or set it to null, which is why stopServer checks for null.
     */
    private ApiServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = ApiServer.start(DATA);
    }

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop();
        }
    }


    @Test
    public void startShowsToolbarTwoImageTabsTwoPagesAndAsksForAnAd() {
        MainActivity activity = launch().get();

        assertEquals("Top Trending Music Videos", ((Toolbar) activity.findViewById(R.id.toolBar)).getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertTrue(tabs.getTabAt(0).getCustomView() instanceof android.widget.ImageView);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("YouTube", pager.getAdapter().getPageTitle(0));
        // Fragment order in the manager is page order, YouTube at 0 and Dailymotion at 1; the
        // TestSupport helpers pick pages by this index.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof YoutubeVideoListFragment);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(1) instanceof DailymotionVideoListFragment);
        // One AdView log entry, so the start asks for a single ad.
        assertEquals(1, ShadowLog.getLogsForTag("AdView").size());
    }

    @Test
    public void startCountsTowardRatingAndRemovesLegacyContent() throws Exception {
        // An old key without a platform suffix, which the start is expected to remove.
        metadata().edit().putString("last_refreshed", "1").commit();
        File legacyList = new File(mContext.getFilesDir(), mContext.getPackageName() + "_video-list");
        // The non-short-circuit | runs both calls, so the file is still made when the files dir
        // already exists and mkdirs returns false.
        assertTrue(legacyList.getParentFile().mkdirs() | legacyList.createNewFile());
        mountStorage();
        File thumbnails = new File(mContext.getExternalCacheDir(), "thumbnails");
        // Builds the cache for the mounted storage. The files below are created without mkdirs, so
        // they rely on its thumbnails folders existing.
        DiskCache.getInstance(mContext);
        File looseFile = new File(thumbnails, "old.png");
        File kept = new File(thumbnails, "dailymotion/kept.png");
        // & runs both creations. A loose file directly under thumbnails should be removed, while
        // one inside a platform folder should stay.
        assertTrue(looseFile.createNewFile() & kept.createNewFile());

        launch();
        // Polls, since the cleanup may still be running when launch returns; the checks below only
        // run once it is done.
        waitUntil(() -> !looseFile.exists());

        assertEquals(1, metadata().getInt("rate_app_counter", 0));
        assertFalse(metadata().contains("last_refreshed"));
        assertFalse(legacyList.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void youtubePageListsMusicOfTheLocalesCountryMostViewedFirst() throws Exception {
        RecyclerView list = waitForRows(launch().get(), 0);

        assertEquals(4, list.getAdapter().getItemCount());
        // Large numbers are shown in thousands with a K (1874K views, 96K likes), and a duration
        // of over an hour as hh:mm:ss.
        assertEquals("Mara Quinn - Paper Planes (Live Session)|1874K views|96K|1K|01:02:05", rowText(list, 0));
        assertEquals("Velvet Static - Neon Rain (Lyric Video)|412K views|20K|377|02:58", rowText(list, 1));
        assertEquals("Harbor Lights - Slow Tide (Official Video)|25K views|1K|42|04:30", rowText(list, 2));
        // Below a thousand the count is printed as is, and this row's dislikes view is hidden.
        assertEquals("The Lanterns - Northbound|980 views|75|-|03:12", rowText(list, 3));
        // Looking up the category by its title gives 10, the Music id among the served categories.
        assertEquals("10", Util.getYoutubeCategoryId(mContext, "Music"));
    }

    @Test
    public void anotherDataFileGivesAnotherCountrysVideosInTwoPagesOfFifty() throws Exception {
        mServer.stop();
        StringBuilder videos = new StringBuilder();
        // Builds 120 GB music videos in which video i has i views and lasts i seconds, so view
        // order is the reverse of input order.
        for (int i = 1; i <= 120; i++) {
            videos.append(i > 1 ? "," : "").append("{\"id\":\"gb").append(i).append("\",\"regionCode\":\"GB\",\"categoryId\":\"10\",\"title\":\"Song ")
                    .append(i).append("\",\"publishedAt\":\"2026-12-01T00:00:00Z\",\"thumbnail\":\"https://i.ytimg.com/vi/gb").append(i)
                    .append("/hqdefault.jpg\",\"viewCount\":").append(i).append(",\"duration\":\"PT").append(i).append("S\"}");
        }
        File data = File.createTempFile("data", ".json");
        data.deleteOnExit();
        java.nio.file.Files.writeString(data.toPath(), "{\"youtube\":{\"categories\":[{\"regionCode\":\"GB\",\"id\":\"10\",\"title\":\"Music\"}],\"videos\":[" + videos + "]}}");
        mServer = ApiServer.start(data.getPath());
        Locale locale = Locale.getDefault();
        // With the UK locale the fetch asks for GB, the only region in this data. The default is
        // restored in finally because it is JVM-wide.
        Locale.setDefault(Locale.UK);
        try {
            MainActivity activity = launch().get();
            RecyclerView list = waitForRows(activity, 0);
            // 100 of the 120 videos as two pages of fifty, highest view count first, so Song 120
            // down to Song 21.
            assertEquals(100, list.getAdapter().getItemCount());
            // PT120S shows as 120, the seconds figure as given, and the missing like and dislike
            // counts are hidden.
            assertEquals("Song 120|120 views|-|-|120", rowText(list, 0));
            assertEquals("Song 21|21 views|-|-|21", rowText(list, 99));

            // A later fetch from the network starts again at the first page.
            metadata().edit().remove("last_refreshed_youtube").commit();
            YoutubeVideoListFragment page = (YoutubeVideoListFragment) activity.getSupportFragmentManager().getFragments().get(0);
            page.fetchVideoList(Locale.UK);
            // The refresh time is saved again when the fetch finishes, so its return marks when
            // row 0 can be compared.
            waitUntil(() -> metadata().contains("last_refreshed_youtube"));
            assertEquals("Song 120|120 views|-|-|120", rowText(list, 0));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void dailymotionTabListsTrendingMusicWithoutLikesAndAsksForAnAd() throws Exception {
        MainActivity activity = launch().get();
        waitForRows(activity, 0);
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        RecyclerView list = waitForRows(activity, 1);

        // Dailymotion rows hide likes and dislikes but use the same K and hh:mm:ss formats; 999
        // views stays as is.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("DJ Orbit - Midnight Drive (Club Mix)|384K views|-|-|01:02:05", rowText(list, 0));
        assertEquals("Coastline Choir - Winter Song|15K views|-|-|04:05", rowText(list, 1));
        assertEquals("Lena Moss - Quiet Streets|999 views|-|-|03:18", rowText(list, 2));
        // Selecting page 1 asks for a second ad.
        assertEquals(2, ShadowLog.getLogsForTag("AdView").size());

        // Going back clears the page that is now hidden.
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(0).select();
        // list is still page 1's RecyclerView, whose adapter empties once that page is hidden.
        waitUntil(() -> list.getAdapter().getItemCount() == 0);
        // Each page selection, going back included, asks for another ad: 1 at start, then 2, then
        // 3.
        assertEquals(3, ShadowLog.getLogsForTag("AdView").size());
    }

    @Test
    public void afterRecreationTheRestoredPagesStillHearOfPageChanges() throws Exception {
        ActivityController<MainActivity> controller = launch();
        waitForRows(controller.get(), 0);
        // recreate() replaces the activity with a new one whose fragments come back from its saved
        // state.
        MainActivity activity = controller.recreate().get();

        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Passes only if the restored Dailymotion page reacts to the tab change by loading its
        // rows.
        waitForRows(activity, 1);
    }

    @Test
    public void savedListsComeBackWithinTheHourWithoutTheServer() throws Exception {
        mountStorage();
        // A stale file in YouTube's thumbnail folder; the cache is rebuilt first so that the
        // folder exists.
        File stale = new File(mContext.getExternalCacheDir(), "thumbnails/youtube/stale");
        DiskCache.getInstance(mContext);
        assertTrue(stale.createNewFile());
        waitForRows(launch().get(), 0);
        // Gone once the network fetch has filled the list.
        assertFalse(stale.exists());
        mServer.stop();
        // Set to null so that stopServer does not stop it a second time.
        mServer = null;

        // With no server, the second launch can only show rows that the first launch saved.
        RecyclerView list = waitForRows(launch().get(), 0);
        assertEquals("Mara Quinn - Paper Planes (Live Session)|1874K views|96K|1K|01:02:05", rowText(list, 0));
    }

    @Test
    public void failedFetchShowsEmptyTextAndATapFetchesAgain() throws Exception {
        // Stopped before launch, so the first fetch fails.
        mServer.stop();
        MainActivity activity = launch().get();
        View emptyText = emptyText(activity, 0);
        waitUntil(() -> emptyText.getVisibility() == View.VISIBLE);
        assertEquals(0, list(activity, 0).getAdapter().getItemCount());

        mServer = ApiServer.start(DATA);
        // Tapping the empty text hides it at once and fetches again, this time from the restarted
        // server.
        emptyText.performClick();
        assertEquals(View.GONE, emptyText.getVisibility());
        waitForRows(activity, 0);
    }

    @Test
    public void unreadableDailymotionListShowsTheEmptyTextAndIsNotSaved() throws Exception {
        mServer.stop();
        File data = File.createTempFile("data", ".json");
        data.deleteOnExit();
        // views_total is larger than a long can hold, so reading this list is expected to fail.
        java.nio.file.Files.writeString(data.toPath(), "{\"dailymotion\":{\"videos\":[{\"id\":\"x1\",\"channel\":\"music\",\"title\":\"Too many views\",\"views_total\":10000000000000000000}]}}");
        mServer = ApiServer.start(data.getPath());
        MainActivity activity = launch().get();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();

        View emptyText = emptyText(activity, 1);
        waitUntil(() -> emptyText.getVisibility() == View.VISIBLE);
        // The failed read saves no refresh time for Dailymotion.
        assertFalse(metadata().contains("last_refreshed_dailymotion"));
    }
}
