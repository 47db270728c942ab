/*
 * Loads the trending Dailymotion music video list for a locale and reports the result or an error
 * to the listener set on the base fetcher. The list comes either from the response saved in
 * preferences or from the Dailymotion videos API, and fetchVideoList chooses between them by the
 * saved refresh time. Each of its two AsyncTasks holds the fetcher only through a weak reference
 * and calls back into it on the main thread. A network response is parsed and passed to the
 * listener, then saved with the refresh time and the locale's country and language for later calls
 * to read. stopFetchingVideoList cancels whichever task is still pending or running.
 */
package com.velvitor.toptrendingmusicvideos.dailymotion;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.velvitor.toptrendingmusicvideos.common.BaseVideoListFetcher;
import com.velvitor.toptrendingmusicvideos.dailymotion.model.Video;
import com.velvitor.toptrendingmusicvideos.util.DiskCache;
import com.velvitor.toptrendingmusicvideos.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class DailyMotionVideoListFetcher extends BaseVideoListFetcher<Video> {

	public DailyMotionVideoListFetcher(Context context) throws IOException {
		super(context);
	}

    @Override
	public void fetchVideoList(Locale locale) {
    	super.fetchVideoList(locale);

    	// Joins language and country with an underscore, so Locale("en", "US") gives "en_US"; a
    	// locale with no country gives "en_".
    	String localeString = locale.getLanguage() + "_" + locale.getCountry();
    	fetchVideoList(localeString);
    }

    private void fetchVideoList(String localeString) {
		long lastRefreshTime = Util.getContentLastRefreshTime(mContext, "dailymotion");
    	// A refresh saved within the last hour serves the cached list
    	// instead of calling the API.
    	if ((System.currentTimeMillis() - lastRefreshTime) < DateUtils.HOUR_IN_MILLIS) {
			// A new task starts only if none exists, the previous one was cancelled, or it has
			// finished; a call made while one is pending or running reuses it, so repeated calls
			// don't start duplicate reads.
			if (mCachedVideoListFetchTask == null || mCachedVideoListFetchTask.isCancelled() ||
    				(mCachedVideoListFetchTask.getStatus() != AsyncTask.Status.PENDING &&
    				mCachedVideoListFetchTask.getStatus() != AsyncTask.Status.RUNNING)) {

				mCachedVideoListFetchTask = new CachedVideoListFetchTask(this);
				mCachedVideoListFetchTask.execute();
			}
			return;

    	}

    	// The base URL builder is copied so the localization parameter goes into a new string on
    	// each call instead of piling onto the field.
    	String videoListUrl = new StringBuilder(mVideoListUrlStringBuilder)
    			.append("&localization=").append(localeString).toString();
    	// Same reuse rule as the cached task: no second request while one is pending or running.
    	if (mVideoListFetchTask == null || mVideoListFetchTask.isCancelled() ||
				(mVideoListFetchTask.getStatus() != AsyncTask.Status.PENDING &&
				mVideoListFetchTask.getStatus() != AsyncTask.Status.RUNNING)) {

    		mVideoListFetchTask = new VideoListFetchTask(this);
    		mVideoListFetchTask.execute(videoListUrl);
    	}
    }

    /**
     * Only tasks still pending or running are cancelled; a cancelled AsyncTask skips
     * onPostExecute, so no listener callback follows.
     */
    public void stopFetchingVideoList() {
    	if (mCachedVideoListFetchTask != null &&
				(mCachedVideoListFetchTask.getStatus() == AsyncTask.Status.PENDING ||
				mCachedVideoListFetchTask.getStatus() == AsyncTask.Status.RUNNING)) {

    		mCachedVideoListFetchTask.cancel(true);
    	}

    	if (mVideoListFetchTask != null &&
				(mVideoListFetchTask.getStatus() == AsyncTask.Status.PENDING ||
				mVideoListFetchTask.getStatus() == AsyncTask.Status.RUNNING)) {

    		mVideoListFetchTask.cancel(true);
    	}
    }

    /**
     * Returns null when the parser throws, for example when the text has no array; callers treat
     * null as a failure.
     */
    private List<Video> parseVideoList(String jsonizedVideoList) {
    	VideosParser videosParser = new VideosParser();
		List<Video> videoList = null;
    	try {
    		videoList = videosParser.parseVideoList(jsonizedVideoList);

        } catch (IOException e) {
		}

    	return videoList;
    }

	/**
	 * true marks the list as coming from the saved response rather than the network.
	 */
	private void cachedVideoListFetchComplete(List<Video> videoList) {
		notifyVideoListFetchComplete(videoList, true);
	}

	/**
	 * Listeners are notified before the JSON and refresh time are saved, so the next call within
	 * an hour reads this response from preferences. A response that can't be parsed is an error
	 * and is not saved.
	 */
	private void videoListFetchComplete(String jsonString) {
		List<Video> videoList = parseVideoList(jsonString);
		if (videoList == null) {
			videoListFetchError(new VideoListFetchError("Video list can't be parsed"));
			return;
		}
		notifyVideoListFetchComplete(videoList, false);

		//Save jsonized video list, country code, language and last refresh time to shared preferences
		Util.saveJsonizedVideoList(mContext, jsonString, "dailymotion");
		Util.saveContentLastRefreshTime(mContext, "dailymotion");
		Util.saveCountryCode(mContext, mLocale.getCountry());
		Util.saveLanguageCode(mContext, mLocale.getLanguage());
	}

    private void videoListFetchError(VideoListFetchError error) {
		notifyVideoListFetchError(error);
    }

    private void notifyVideoListFetchComplete(List<Video> videoList, boolean isCachedVideoList) {
    	if (mVideoListFetchCompleteListener != null) {
			mVideoListFetchCompleteListener.onVideoListFetchComplete(videoList, isCachedVideoList);
    	}
    }

	private void notifyVideoListFetchError(VideoListFetchError error) {
		if (mVideoListFetchCompleteListener != null) {
			mVideoListFetchCompleteListener.onVideoListFetchError(error);
		}
	}

	/**
	 * Base request for the first page of up to 100 verified, non-live, mobile-playable music
	 * videos sorted by trending, asking only for the fields VideosParser reads.
	 */
	private StringBuilder mVideoListUrlStringBuilder = new StringBuilder()
			.append("https://api.dailymotion.com/videos")
			.append("?fields=duration,id,thumbnail_720_url,title,views_total")
			.append("&channel=music")
			.append("&no_live=1")
			.append("&flags=verified")
			.append("&device_filter=mobile")
			.append("&sort=trending")
			.append("&page=1")
			.append("&limit=100");

    private VideoListFetchTask mVideoListFetchTask;
    private CachedVideoListFetchTask mCachedVideoListFetchTask;

    /**
     * Downloads the response body on a background thread and hands it back to the fetcher;
     * mErrorMessage records a failure for onPostExecute to report.
     */
    private static class VideoListFetchTask extends AsyncTask<String, Void, String> {
		private WeakReference<DailyMotionVideoListFetcher> mVideoListFetcherWeakReference;
        private String mErrorMessage;

        private VideoListFetchTask(DailyMotionVideoListFetcher videoListFetcher) {
        	mVideoListFetcherWeakReference = new WeakReference<>(videoListFetcher);
        }

    	@Override
    	protected String doInBackground(String... params) {
			// The fetcher may already have been collected; the request still runs, but the disk
			// cache is cleared only while the fetcher is alive.
			DailyMotionVideoListFetcher videoListFetcher = mVideoListFetcherWeakReference.get();
			if (videoListFetcher != null) {
				//Clean cache on every new fetch call
				DiskCache diskCache = DiskCache.getInstance(videoListFetcher.mContext);
				diskCache.clean("dailymotion");
			}

    		StringBuilder strBuilder = new StringBuilder();
			HttpsURLConnection urlConnection = null;
    		InputStream in = null;
    		try {
				URL url = new URL(params[0]);
				urlConnection = (HttpsURLConnection)url.openConnection();
				int responseCode = urlConnection.getResponseCode();

                // A non-200 status leaves the body empty and records the status and reason, such
                // as "404:Not Found".
                if(responseCode == HttpsURLConnection.HTTP_OK){
                    in = urlConnection.getInputStream();

					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					String line = reader.readLine();
					while (line != null) {
                        // Lines are rejoined with newlines because readLine strips them.
                        strBuilder.append(line).append("\n");
                        line = reader.readLine();
					}

                } else {
                    mErrorMessage = responseCode + ":" + urlConnection.getResponseMessage();
                }

            } catch (IOException | IllegalStateException e) {
            	// getMessage may be null; then mErrorMessage stays empty and onPostExecute reports
            	// the empty body instead.
            	mErrorMessage = e.getMessage();

            } finally {
                // The connection and stream are released on every path, including after an
                // exception.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                try {
                    if (in != null) {
                        in.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

			return strBuilder.toString();
    	}

    	@Override
        protected void onPostExecute(String jsonString) {
			DailyMotionVideoListFetcher videoListFetcher = mVideoListFetcherWeakReference.get();
        	if (videoListFetcher == null) {
        		return;
			}

        	// Checks run in order: a recorded error first, then an empty body as "Video list is
        	// empty". Only a non-empty body is parsed.
        	if (!TextUtils.isEmpty(mErrorMessage)) {
				videoListFetcher.videoListFetchError(new VideoListFetchError(mErrorMessage));

			} else if (TextUtils.isEmpty(jsonString)) {
        		mErrorMessage = "Video list is empty";
				videoListFetcher.videoListFetchError(new VideoListFetchError(mErrorMessage));

            } else {
                videoListFetcher.videoListFetchComplete(jsonString);
            }
        }
    }

    /**
     * Reads and parses the saved JSON off the main thread so the preferences read and the parsing
     * don't block the UI.
     */
    private static class CachedVideoListFetchTask extends AsyncTask<Void, Void, List<Video>> {
		private WeakReference<DailyMotionVideoListFetcher> mVideoListFetcherWeakReference;
		private String mErrorMessage;

		private CachedVideoListFetchTask(DailyMotionVideoListFetcher videoListFetcher) {
			mVideoListFetcherWeakReference = new WeakReference<>(videoListFetcher);
            }

		@Override
		protected List<Video> doInBackground(Void... params) {
			DailyMotionVideoListFetcher videoListFetcher = mVideoListFetcherWeakReference.get();
			if (videoListFetcher == null) {
				return null;
			}

			String jsonString = Util.getJsonizedVideoList(videoListFetcher.mContext, "dailymotion");
			// With no saved JSON the task returns null, which onPostExecute reports as an empty
			// list.
			if (!TextUtils.isEmpty(jsonString)) {
				return videoListFetcher.parseVideoList(jsonString);
			}

			return null;
		}

		@Override
		protected void onPostExecute(List<Video> videoList) {
			DailyMotionVideoListFetcher videoListFetcher = mVideoListFetcherWeakReference.get();
			if (videoListFetcher == null) {
				return;
			}

			// A null result, from missing JSON or a parse failure, and an empty list both end as
			// the "Video list is empty" error.
			if (videoList != null && !videoList.isEmpty()) {
				videoListFetcher.cachedVideoListFetchComplete(videoList);

			} else {
				mErrorMessage = "Video list is empty";
				videoListFetcher.videoListFetchError(new VideoListFetchError(mErrorMessage));
			}

        }
    }
}
