/*
 * Fragment that shows the YouTube video list. It creates the adapter and fetcher in onCreate. When
 * the view is created or the page becomes visible, it connects listeners and starts a fetch if the
 * adapter is empty. When the view is destroyed or the page is hidden, it disconnects them and
 * stops fetching. Results fill the adapter. An error with no items shows a tappable empty-list
 * text that retries the fetch. Tapping an item opens the player activity or shares the video link,
 * and each action logs an analytics event.
 */
package com.velvitor.toptrendingmusicvideos.youtube;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvitor.toptrendingmusicvideos.R;
import com.velvitor.toptrendingmusicvideos.common.BaseVideoListAdapter;
import com.velvitor.toptrendingmusicvideos.common.BaseVideoListFetcher;
import com.velvitor.toptrendingmusicvideos.common.BaseVideoListFragment;
import com.velvitor.toptrendingmusicvideos.util.Util;
import com.google.api.services.youtube.model.Video;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class YoutubeVideoListFragment extends BaseVideoListFragment implements BaseVideoListFetcher.VideoListFetchCompleteListener<Video>, BaseVideoListAdapter.OnVideoItemClickListener<Video> {
    private YoutubeVideoListFetcher mVideoListFetcher;
    private YoutubeVideoListAdapter mVideoListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVideoListAdapter = new YoutubeVideoListAdapter(getContext());
        try {
            mVideoListFetcher = new YoutubeVideoListFetcher(getContext());
        } catch (IOException e) {
            // Building the fetcher can throw IOException. In that case the user sees a message and
            // the hosting activity finishes.
            Util.showToastMessage(getContext(), getString(R.string.message_app_terminated_unexpectedly));
            // Finishing here leaves mVideoListFetcher null, so onCreateView and onDestroyView
            // skip it.
            getActivity().finish();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_youtube_video_list, container, false);
        mProgressBar = rootView.findViewById(R.id.progress_bar);
        mEmptyListTextView = rootView.findViewById(R.id.empty_list_text_view);
        mEmptyListTextView.setOnClickListener(this);
        mVideoListRecyclerView = rootView.findViewById(R.id.video_list_recyclerview);
        mVideoListRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mVideoListRecyclerView.setAdapter(mVideoListAdapter);
        // Without a fetcher the view is still returned, but no listeners are connected and no
        // fetch starts.
        if (mVideoListFetcher == null) {
            return rootView;
        }
        mVideoListFetcher.setVideoListFetchCompleteListener(this);
        mVideoListAdapter.setOnVideoItemClickListener(this);

        // A fetch starts only when the adapter is empty, so a recreated view keeps the list it
        // already has.
        if (mVideoListAdapter.getItemCount() == 0) {
            showProgressBar();
            fetchVideoList(mCurrentLocale);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mVideoListFetcher == null) {
            return;
        }
        // The listener is cleared before stopping, so a result that still arrives is dropped by
        // the fetcher's null check.
        mVideoListFetcher.setVideoListFetchCompleteListener(null);
        mVideoListFetcher.stopFetchingVideoList();
        mVideoListAdapter.setOnVideoItemClickListener(null);
        mVideoListAdapter.cleanUp();
    }

    @Override
    public void onClick(View view) {
        // Tapping the empty-list text is the retry path: it hides the text, shows progress and
        // fetches again.
        if (view.getId() == R.id.empty_list_text_view) {
            hideEmptyListTextView();
            showProgressBar();
            fetchVideoList(mCurrentLocale);
        }
    }

    @Override
    public void onFragmentPageVisible() {
        mVideoListFetcher.setVideoListFetchCompleteListener(this);
        mVideoListAdapter.setOnVideoItemClickListener(this);

        if (mVideoListAdapter.getItemCount() == 0) {
            showProgressBar();
            fetchVideoList(mCurrentLocale);
        }
    }

    @Override
    public void onFragmentPageHidden() {
        mVideoListFetcher.setVideoListFetchCompleteListener(null);
        // A hidden page stops fetching and disconnects from the fetcher and adapter.
        // notifyDataSetChanged then redraws whatever cleanUp leaves in the adapter.
        mVideoListFetcher.stopFetchingVideoList();
        mVideoListAdapter.setOnVideoItemClickListener(null);
        mVideoListAdapter.cleanUp();
        mVideoListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onVideoListFetchComplete(List<Video> videoList, boolean isCachedVideoList) {
        hideProgressBar();
        // The list replaces the adapter's content the same way whether it came from the saved copy
        // or the network.
        mVideoListAdapter.setVideos(videoList);
        mVideoListAdapter.notifyDataSetChanged();

        // The rating dialog is shown only while the fragment is resumed, so it does not appear
        // over a page the user has left.
        if (Util.canRateApp(getContext()) && isResumed()) {
            showAppRatingDialog();
            FirebaseAnalytics.getInstance(getContext()).logEvent("show_rate_app_dialog", null);
        }

        FirebaseAnalytics.getInstance(getContext()).logEvent("youtube_video_list_load", null);
    }

    @Override
    public void onVideoListFetchError(BaseVideoListFetcher.VideoListFetchError error) {
        hideProgressBar();

        // A failed refresh keeps a list that is already shown; the empty text appears only when
        // there is nothing to show.
        if (mVideoListAdapter.getItemCount() == 0)
            showEmptyListTextView();
    }

    @Override
    public void onVideoThumbnailClicked(Video video) {
        // The extra key must match the key that YoutubeVideoPlayerActivity reads in playVideo.
        startVideoPlayerActivity("youtube_video_id", video.getId());
        FirebaseAnalytics.getInstance(getContext()).logEvent("youtube_video_player_open", null);
    }

    @Override
    public void onVideoShareButtonClicked(Video video) {
        // The share message is filled in with the watch URL built from the video id, followed by
        // the video title.
        shareVideo(getString(R.string.youtube_video_share_message, "https://www.youtube.com/watch?v=" + video.getId(), video.getSnippet().getTitle()));
        FirebaseAnalytics.getInstance(getContext()).logEvent("youtube_video_url_share", null);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mVideoListAdapter != null)
            mVideoListAdapter.onTrimMemory();
    }

    public void fetchVideoList(Locale locale) {
        mVideoListFetcher.fetchVideoList(locale);
    }
}
