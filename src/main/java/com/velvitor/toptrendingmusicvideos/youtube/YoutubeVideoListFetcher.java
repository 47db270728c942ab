/*
 * Gets a list of popular music videos for a locale's region and language from the YouTube Data
 * API, or reuses the last saved list when the last refresh was less than an hour ago.
 * fetchVideoList checks the saved refresh time. If the saved list is recent,
 * CachedVideoListFetchTask parses it. Otherwise VideoCategoryFetcher looks up the "Music" category
 * id, and its callback starts VideoListFetchTask on the shared request. Both tasks hold the
 * fetcher only weakly and report back on the main thread through private methods that forward to
 * the listener. A successful network fetch also saves the JSON, the refresh time, the country and
 * the language.
 */
package com.velvitor.toptrendingmusicvideos.youtube;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.velvitor.toptrendingmusicvideos.R;
import com.velvitor.toptrendingmusicvideos.common.BaseVideoListFetcher;
import com.velvitor.toptrendingmusicvideos.util.DiskCache;
import com.velvitor.toptrendingmusicvideos.util.Util;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class YoutubeVideoListFetcher extends BaseVideoListFetcher<Video> implements VideoCategoryFetcher.VideoCategoryFetchCompleteListener {

    /**
     * One request object serves every network fetch. fetchVideoList overwrites its category,
     * region, language and page token each time, and the network task also sets the page token on
     * it.
     */
    private YouTube.Videos.List mVideoList;

    private VideoCategoryFetcher mVideoCategoryFetcher;

    private CachedVideoListFetchTask mCachedVideoListFetchTask;

    private VideoListFetchTask mVideoListFetchTask;

    public YoutubeVideoListFetcher(Context context) throws IOException {
        super(context);

        YouTube.Builder builder = new YouTube.Builder(new NetHttpTransport.Builder().build(),
                JacksonFactory.getDefaultInstance(), new HttpRequestInitializer() {

            @Override
            public void initialize(HttpRequest request) throws IOException {
                // Every request built by this client gets a 10-second connect timeout and a
                // 10-second read timeout.
                request.setConnectTimeout(10000);
                request.setReadTimeout(10000);
            }
        });

        builder.setApplicationName(mContext.getString(R.string.app_name));

        mVideoList = builder.build().videos().list("snippet,statistics,player,contentDetails");
        // The part string asks for four resource parts, and setFields trims the response to these
        // fields plus the paging data, so the JSON saved later holds only what the list uses.
        mVideoList.setFields("items(id,player,snippet(thumbnails,title,publishedAt),statistics(viewCount,dislikeCount,likeCount),contentDetails/duration),nextPageToken,pageInfo,prevPageToken");
        mVideoList.setChart("mostPopular");
        // With 50 per page and at most one extra page fetched by the task, one list holds up to
        // 100 videos.
        mVideoList.setMaxResults(50L);
        mVideoList.setKey(mContext.getString(R.string.youtube_api_key));

        mVideoCategoryFetcher = new VideoCategoryFetcher(context);
        // The category lookup reports back to this object, and only then does the list request
        // itself start.
        mVideoCategoryFetcher.setVideoCategoryFetchCompleteListener(this);
    }

    @Override
    public void fetchVideoList(Locale locale) {
        super.fetchVideoList(locale);
        fetchVideoCategory(locale);
    }

    public void stopFetchingVideoList() {
        // Tasks are cancelled only while pending or running. A task cancelled this way never
        // reaches onPostExecute, so it delivers nothing.
        if (mCachedVideoListFetchTask != null && (mCachedVideoListFetchTask.getStatus() == AsyncTask.Status.PENDING || mCachedVideoListFetchTask.getStatus() == AsyncTask.Status.RUNNING))
            mCachedVideoListFetchTask.cancel(true);

        mVideoCategoryFetcher.stopFetchingVideoCategory();

        if (mVideoListFetchTask != null && (mVideoListFetchTask.getStatus() == AsyncTask.Status.PENDING || mVideoListFetchTask.getStatus() == AsyncTask.Status.RUNNING))
            mVideoListFetchTask.cancel(true);
    }

    @Override
    public void onVideoCategoryFetchComplete(String categoryName, String categoryId) {
        // The category id from the lookup is combined with the country and language of mLocale.
        fetchVideoList(categoryId, mLocale.getCountry(), mLocale.getLanguage());
    }

    @Override
    public void onVideoCategoryFetchError(VideoCategoryFetcher.VideoCategoryFetchError videoCategoryFetchError) {
        // A failed category lookup is reported as a list error carrying the lookup's message.
        notifyVideoListFetchError(new VideoListFetchError(videoCategoryFetchError.getErrorMessage()));
    }

    /**
     * Example: a refresh 40 minutes ago gives 2,400,000 ms, which is below 3,600,000, so the saved
     * list is used. A refresh 61 minutes ago goes to the network.
     */
    private void fetchVideoCategory(Locale locale) {
        // If the last content refresh is in the last hour, load the cached list instead of fetching new list
        if ((System.currentTimeMillis() - Util.getContentLastRefreshTime(mContext, "youtube")) < DateUtils.HOUR_IN_MILLIS) {

            // A new cache task starts unless one is still at work; a cancelled one delivers nothing.
            if (mCachedVideoListFetchTask == null || mCachedVideoListFetchTask.isCancelled() || (mCachedVideoListFetchTask.getStatus() != AsyncTask.Status.PENDING && mCachedVideoListFetchTask.getStatus() != AsyncTask.Status.RUNNING)) {
                mCachedVideoListFetchTask = new CachedVideoListFetchTask(this);
                mCachedVideoListFetchTask.execute();
            }

        } else {
            // The category id is looked up by name for the locale's country only.
            mVideoCategoryFetcher.fetchVideoCategoryId("Music", locale.getCountry());
        }
    }

    private void fetchVideoList(String videoCategoryId, String countryCode, String languageCode) {

        // As with the cache task, a task still at work keeps the shared request's parameters and
        // delivers its own result.
        if (mVideoListFetchTask == null || mVideoListFetchTask.isCancelled() || (mVideoListFetchTask.getStatus() != AsyncTask.Status.PENDING && mVideoListFetchTask.getStatus() != AsyncTask.Status.RUNNING)) {
            mVideoList.setVideoCategoryId(videoCategoryId);
            mVideoList.setRegionCode(countryCode);
            mVideoList.setHl(languageCode);
            // The previous network task may have left the second page's token set, so it is
            // cleared here to make the new fetch start at page one.
            mVideoList.setPageToken(null);

            mVideoListFetchTask = new VideoListFetchTask(this);
            mVideoListFetchTask.execute(mVideoList);
        }
    }

    private void cachedVideoListFetchComplete(VideoListResponse videoListResponse) {
        notifyVideoListFetchComplete(videoListResponse, true);
    }

    /**
     * The listener gets the list before anything is saved. If serializing throws IOException, none
     * of the saves run, so the refresh time stays old and the next call fetches from the network
     * again.
     */
    private void videoListFetchComplete(VideoListResponse videoListResponse) {
        notifyVideoListFetchComplete(videoListResponse, false);

        try {
            // Serializing with the response's own JSON factory produces text that
            // CachedVideoListFetchTask can parse back into a VideoListResponse.
            String jsonizedVideoList = videoListResponse.getFactory().toString(videoListResponse);
            Util.saveJsonizedVideoList(mContext, jsonizedVideoList, "youtube");
            Util.saveContentLastRefreshTime(mContext, "youtube");
            Util.saveCountryCode(mContext, mLocale.getCountry());
            Util.saveLanguageCode(mContext, mLocale.getLanguage());
        } catch (IOException ignored) {
        }
    }

    private void videoListFetchError(VideoListFetchError fetchError) {
        notifyVideoListFetchError(fetchError);
    }

    private void notifyVideoListFetchComplete(VideoListResponse videoListResponse, boolean isCachedVideoList) {
        if (mVideoListFetchCompleteListener != null)
            mVideoListFetchCompleteListener.onVideoListFetchComplete(videoListResponse.getItems(), isCachedVideoList);
    }

    private void notifyVideoListFetchError(VideoListFetchError error) {
        if (mVideoListFetchCompleteListener != null)
            mVideoListFetchCompleteListener.onVideoListFetchError(error);
    }

    /**
     * Runs the request on a background thread and fetches at most two pages. It then passes the
     * result, or an error, to the fetcher if the fetcher is still reachable.
     */
    private static class VideoListFetchTask extends AsyncTask<YouTube.Videos.List, Void, VideoListResponse> {
        private WeakReference<YoutubeVideoListFetcher> mVideoListFetcherWeakReference;
        /**
         * The request is kept here so that onPostExecute can read the HTTP status of the last call
         * it made.
         */
        private YouTube.Videos.List mVideoList;

        private VideoListFetchTask(YoutubeVideoListFetcher videoListFetcher) {
            mVideoListFetcherWeakReference = new WeakReference<>(videoListFetcher);
        }

        @Override
        protected VideoListResponse doInBackground(YouTube.Videos.List... params) {
            YoutubeVideoListFetcher videoListFetcher = mVideoListFetcherWeakReference.get();
            // The "youtube" disk cache is cleaned before each network fetch, but only while the
            // fetcher still exists.
            if (videoListFetcher != null)
                DiskCache.getInstance(videoListFetcher.mContext).clean("youtube");

            VideoListResponse videoListResponse = null;

            try {
                mVideoList = params[0];
                videoListResponse = mVideoList.execute();
                String nextPageToken = videoListResponse.getNextPageToken();
                // Only one more page is fetched; a further token in the second response is
                // ignored. Example: 50 items plus 50 items gives 100.
                if (!TextUtils.isEmpty(nextPageToken)) {
                    // Setting the page token mutates the shared request object; fetchVideoList
                    // resets it before the next fetch.
                    mVideoList.setPageToken(nextPageToken);
                    VideoListResponse nextPageVideoListResponse = mVideoList.execute();
                    if (nextPageVideoListResponse != null && nextPageVideoListResponse.getItems() != null)
                        videoListResponse.getItems().addAll(nextPageVideoListResponse.getItems());
                }
            } catch (IOException ignored) {
            }

            // This is null if the first call threw. If only the second call threw, the first page
            // comes back alone.
            return videoListResponse;
        }

        @Override
        protected void onPostExecute(VideoListResponse videoListResponse) {
            YoutubeVideoListFetcher videoListFetcher = mVideoListFetcherWeakReference.get();

            if (videoListFetcher == null)
                return;

            // The status checked is from the last call made, which is the second page's call when
            // one was fetched.
            if (videoListResponse == null) {
                videoListFetcher.videoListFetchError(new VideoListFetchError("Response is null"));
            } else if (mVideoList.getLastStatusCode() == HttpStatusCodes.STATUS_CODE_OK) {
                videoListFetcher.videoListFetchComplete(videoListResponse);
            } else {
                // The error text is the status code and message joined by a colon.
                String errorMessage = mVideoList.getLastStatusCode() + ":" + mVideoList.getLastStatusMessage();
                videoListFetcher.videoListFetchError(new VideoListFetchError(errorMessage));
            }
        }
    }

    /**
     * Loads the saved JSON list on a background thread and reports an error when nothing usable
     * was saved.
     */
    private static class CachedVideoListFetchTask extends AsyncTask<Void, Void, VideoListResponse> {
        private WeakReference<YoutubeVideoListFetcher> mVideoListFetcherWeakReference;
        private String mErrorMessage;

        private CachedVideoListFetchTask(YoutubeVideoListFetcher videoListFetcher) {
            mVideoListFetcherWeakReference = new WeakReference<>(videoListFetcher);
        }

        @Override
        protected VideoListResponse doInBackground(Void... params) {
            // Returns null at once if the fetcher has already been garbage collected.
            YoutubeVideoListFetcher videoListFetcher = mVideoListFetcherWeakReference.get();

            if (videoListFetcher == null)
                return null;

            String jsonizedVideoList = Util.getJsonizedVideoList(videoListFetcher.mContext, "youtube");

            // Missing or empty saved text, and text that fails to parse, both give null, which
            // onPostExecute reports as an empty list.
            if (!TextUtils.isEmpty(jsonizedVideoList)) {
                try {
                    JsonParser jsonParser = JacksonFactory.getDefaultInstance().createJsonParser(jsonizedVideoList);
                    return jsonParser.parse(VideoListResponse.class);
                } catch (IOException ignored) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(VideoListResponse videoListResponse) {
            YoutubeVideoListFetcher videoListFetcher = mVideoListFetcherWeakReference.get();

            if (videoListFetcher == null)
                return;

            // A null response, a null item list and an empty item list all get the same "Video
            // list is empty" error.
            if (videoListResponse == null || videoListResponse.getItems() == null || videoListResponse.getItems().isEmpty()) {
                mErrorMessage = "Video list is empty";
                videoListFetcher.videoListFetchError(new VideoListFetchError(mErrorMessage));
            } else
                videoListFetcher.cachedVideoListFetchComplete(videoListResponse);
        }
    }

}
