/*
 * Checks single rules, without a full page load where it can. It covers VideosParser's reading of
 * a Dailymotion body, how the YouTube and Dailymotion adapters format a row, Util's rating counter
 * and per-platform refresh times, DiskCache's per-platform cleaning, and RequestIdGenerator's
 * wraparound. It also checks the empty text shown when the locale's country has no Music category.
 * Adapters are filled and wrapped through listOf, then read back with rowText.
 */
package com.velvitor.toptrendingmusicvideos;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoContentDetails;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatistics;
import com.velvitor.toptrendingmusicvideos.common.BaseVideoListAdapter;
import com.velvitor.toptrendingmusicvideos.dailymotion.DailymotionVideoListAdapter;
import com.velvitor.toptrendingmusicvideos.dailymotion.VideosParser;
import com.velvitor.toptrendingmusicvideos.util.DiskCache;
import com.velvitor.toptrendingmusicvideos.util.RequestIdGenerator;
import com.velvitor.toptrendingmusicvideos.util.Util;
import com.velvitor.toptrendingmusicvideos.youtube.YoutubeVideoListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import server.ApiServer;

import static com.velvitor.toptrendingmusicvideos.TestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * rowText builds its rows with this RecyclerView as the parent, so the list needs both the
     * adapter and a layout manager.
     */
    private static <T> RecyclerView listOf(BaseVideoListAdapter<T> adapter, List<T> videos) {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        adapter.setVideos(videos);
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);
        return list;
    }

    private static Video youtubeVideo(String title, VideoStatistics statistics, String duration) {
        // The title doubles as the id, thumbnails are present but empty, and statistics may be
        // null.
        return new Video().setId(title).setStatistics(statistics)
                .setSnippet(new VideoSnippet().setTitle(title).setThumbnails(new ThumbnailDetails()))
                .setContentDetails(new VideoContentDetails().setDuration(duration));
    }

    @Test
    public void videosParserReadsTheFirstArrayDefaultsMissingOrNullNumbersToZeroAndRejectsABodyWithoutAList() throws Exception {
        // page and has_more come before list, and the second entry has no duration and a null
        // views_total.
        List<com.velvitor.toptrendingmusicvideos.dailymotion.model.Video> videos = new VideosParser().parseVideoList(
                "{\"page\":1,\"has_more\":false,\"list\":[{\"duration\":30,\"id\":\"x1\",\"thumbnail_720_url\":\"https://t/x1\","
                        + "\"title\":\"One\",\"views_total\":12},{\"id\":\"x2\",\"views_total\":null}]}");

        assertEquals(2, videos.size());
        assertEquals("x1 One https://t/x1 12 30", videos.get(0).getId() + " " + videos.get(0).getTitle() + " "
                + videos.get(0).getThumbnailUrl() + " " + videos.get(0).getViewsCount() + " " + videos.get(0).getDuration());
        // A missing number and a null one both read as 0.
        assertEquals("x2 0 0", videos.get(1).getId() + " " + videos.get(1).getViewsCount() + " " + videos.get(1).getDuration());
        // Parsed on another thread, so that a parser that never returns fails the test.
        Future<?> noList = Executors.newSingleThreadExecutor().submit(() -> new VideosParser().parseVideoList("{\"error\":{\"code\":403}}"));
        // With the 10-second limit, a hang ends in a TimeoutException, so only an IOException
        // cause passes.
        assertTrue(assertThrows(ExecutionException.class, () -> noList.get(10, TimeUnit.SECONDS)).getCause() instanceof IOException);
    }

    @Test
    public void youtubeRowsShowThousandsAsKOnlyAboveAThousandAndDurationOnlyWithSeconds() {
        RecyclerView list = listOf(new YoutubeVideoListAdapter(mContext), Arrays.asList(
                youtubeVideo("No statistics", null, "PT45S"),
                youtubeVideo("Edge", new VideoStatistics().setViewCount(BigInteger.valueOf(1001))
                        .setLikeCount(BigInteger.valueOf(1000)), "PT4M")));

        // Null statistics give 0 views with likes and dislikes hidden, and PT45S shows as 45.
        assertEquals("No statistics|0 views|-|-|45", rowText(list, 0));
        // 1001 views becomes 1K while 1000 likes stay 1000, so K is used only above a thousand.
        // PT4M has no seconds, so the duration is empty, and the missing dislike count is hidden.
        assertEquals("Edge|1K views|1000|-|", rowText(list, 1));
    }

    @Test
    public void dailymotionRowsShowMinutesAndSecondsBelowAnHour() {
        com.velvitor.toptrendingmusicvideos.dailymotion.model.Video video = new com.velvitor.toptrendingmusicvideos.dailymotion.model.Video();
        video.setTitle("Short");
        video.setViewsCount(1000);
        video.setDuration(59);

        // 1000 views is not shortened here either, and 59 seconds become 00:59.
        assertEquals("Short|1000 views|-|-|00:59", rowText(listOf(new DailymotionVideoListAdapter(mContext), Arrays.asList(video)), 0));
    }

    @Test
    public void ratingPromptIsAllowedFromTenCountsAndRefreshTimesArePerPlatform() {
        for (int i = 0; i < 9; i++) {
            Util.incrementAppRatingCounter(mContext);
        }
        // Nine increments are not enough; the tenth allows the prompt, and a reset forbids it
        // again.
        assertFalse(Util.canRateApp(mContext));
        Util.incrementAppRatingCounter(mContext);
        assertTrue(Util.canRateApp(mContext));
        Util.resetAppRatingCounter(mContext);
        assertFalse(Util.canRateApp(mContext));

        Util.saveContentLastRefreshTime(mContext, "youtube");
        assertTrue(Util.getContentLastRefreshTime(mContext, "youtube") > 0);
        // Saving YouTube's time leaves Dailymotion's unset and read as 0, so each platform keeps
        // its own time.
        assertEquals(0, Util.getContentLastRefreshTime(mContext, "dailymotion"));
    }

    @Test
    public void diskCacheCleansOnlyTheNamedPlatform() throws Exception {
        mountStorage();
        // mountStorage clears the singleton, so getInstance builds a cache for this test's storage
        // with the platform folders that the file creations below need.
        DiskCache diskCache = DiskCache.getInstance(mContext);
        File thumbnails = new File(mContext.getExternalCacheDir(), "thumbnails");
        assertTrue(new File(thumbnails, "youtube/a").createNewFile() & new File(thumbnails, "dailymotion/b").createNewFile());

        diskCache.clean("youtube");

        // clean("youtube") removes a but leaves b in the other platform's folder.
        assertNull(diskCache.getFile("a", "youtube"));
        assertNotNull(diskCache.getFile("b", "dailymotion"));
    }

    @Test
    public void requestIdsWrapToOneAfterTheLargest() {
        // Set to one below the largest int: the next id is Integer.MAX_VALUE, and the one after
        // wraps to 1.
        ReflectionHelpers.setStaticField(RequestIdGenerator.class, "sRequestId", Integer.MAX_VALUE - 1);
        assertEquals(Integer.MAX_VALUE, RequestIdGenerator.getRequestId());
        assertEquals(1, RequestIdGenerator.getRequestId());
    }

    @Test
    public void countryWithoutMusicCategoryShowsTheEmptyText() throws Exception {
        ApiServer server = ApiServer.start(DATA);
        Locale locale = Locale.getDefault();
        // The test expects the served data to hold no Music category for Germany, so the YouTube
        // page shows its empty text.
        Locale.setDefault(Locale.GERMANY);
        try {
            MainActivity activity = launch().get();
            View emptyText = emptyText(activity, 0);
            waitUntil(() -> emptyText.getVisibility() == View.VISIBLE);
            assertNull(Util.getYoutubeCategoryId(mContext, "Music"));
        } finally {
            // The default locale is JVM-wide and this class has no @After, so both the locale and
            // the server are undone here.
            Locale.setDefault(locale);
            server.stop();
        }
    }
}
