/*
 * Base for video-list fetchers. It keeps the context, the locale of the latest request and one
 * completion listener. Results reach that listener either as a list, flagged when it comes from
 * cache, or as an error.
 */
package com.velvitor.toptrendingmusicvideos.common;

import android.content.Context;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public abstract class BaseVideoListFetcher<T> {

    public static class VideoListFetchError {
        public VideoListFetchError(String message) {
        }
    }

    public interface VideoListFetchCompleteListener<T> {
        void onVideoListFetchComplete(List<T> videos, boolean isCachedVideoList);

        void onVideoListFetchError(VideoListFetchError error);
    }

    protected Locale mLocale;
    protected Context mContext;
    protected VideoListFetchCompleteListener<T> mVideoListFetchCompleteListener;

    public BaseVideoListFetcher(Context context) throws IOException {
        mContext = context;
    }

    public void fetchVideoList(Locale currentLocale) {
        mLocale = currentLocale;
    }

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    public void setVideoListFetchCompleteListener(VideoListFetchCompleteListener<T> videoListFetchCompleteListener) {
        mVideoListFetchCompleteListener = videoListFetchCompleteListener;
    }
}
