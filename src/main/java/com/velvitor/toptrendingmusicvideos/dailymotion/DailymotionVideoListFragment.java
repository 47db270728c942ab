/*
 * Shows the Dailymotion trending list as a page whose loading follows page visibility. onCreate
 * makes the adapter and fetcher, and onCreateView wires the recycler view, progress bar and
 * empty-list text. onFragmentPageVisible attaches this fragment as fetch and click listener and
 * fetches only while the list is empty. onFragmentPageHidden and onDestroyView detach both
 * listeners, stop the fetch and clean the adapter, so callbacks don't reach a hidden or destroyed
 * page. Fetch results fill the adapter, clicks open the player or share a link, and each of these
 * logs an analytics event.
 */
package com.velvitor.toptrendingmusicvideos.dailymotion;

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
import com.velvitor.toptrendingmusicvideos.dailymotion.model.Video;
import com.velvitor.toptrendingmusicvideos.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class DailymotionVideoListFragment extends BaseVideoListFragment
		implements BaseVideoListFetcher.VideoListFetchCompleteListener<Video>,
		BaseVideoListAdapter.OnVideoItemClickListener<Video> {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mVideoListAdapter = new DailymotionVideoListAdapter(getContext());
		try {
			mVideoListFetcher = new DailyMotionVideoListFetcher(getContext());
		} catch (IOException e) {
			Util.showToastMessage(getContext(), getString(R.string.message_app_terminated_unexpectedly));
			getActivity().finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_dailymotion_video_list, container, false);

		mProgressBar = rootView.findViewById(R.id.progress_bar);

		mEmptyListTextView = rootView.findViewById(R.id.empty_list_text_view);
		// Tapping the empty-list text retries the fetch, which onClick handles.
		mEmptyListTextView.setOnClickListener(this);

		mVideoListRecyclerView = rootView.findViewById(R.id.video_list_recyclerview);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(),
																		   LinearLayoutManager.VERTICAL, false);
		mVideoListRecyclerView.setLayoutManager(layoutManager);
		mVideoListRecyclerView.setAdapter(mVideoListAdapter);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The fetcher is null when onCreate could not make it and closed the activity.
		if (mVideoListFetcher == null) {
			return;
		}
		mVideoListFetcher.setVideoListFetchCompleteListener(null);
		mVideoListFetcher.stopFetchingVideoList();
		mVideoListAdapter.setOnVideoItemClickListener(null);
		mVideoListAdapter.cleanUp();
	}

	@Override
	public void onClick(View view) {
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

		// A list already in the adapter is kept rather than fetched again on each return to the
		// page.
		if (mVideoListAdapter.getItemCount() == 0) {
			showProgressBar();
			fetchVideoList(mCurrentLocale);
		}
	}

	@Override
	public void onFragmentPageHidden() {
		mVideoListFetcher.setVideoListFetchCompleteListener(null);
		mVideoListFetcher.stopFetchingVideoList();
		mVideoListAdapter.setOnVideoItemClickListener(null);
		mVideoListAdapter.cleanUp();
		// The adapter is refreshed after cleanUp so the recycler view redraws with its new state.
		mVideoListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onVideoListFetchComplete(List<Video> videoList, boolean isCachedVideoList) {
		hideProgressBar();
		mVideoListAdapter.setVideos(videoList);
		mVideoListAdapter.notifyDataSetChanged();

		FirebaseAnalytics.getInstance(getContext()).logEvent("dailymotion_video_list_load", null);
	}

	@Override
	public void onVideoListFetchError(BaseVideoListFetcher.VideoListFetchError error) {
		hideProgressBar();
		// The empty-list text appears only when nothing is shown, so a list already on screen
		// stays after a failed refresh.
		if (mVideoListAdapter.getItemCount() == 0) {
			showEmptyListTextView();
		}
	}

	@Override
	public void onVideoThumbnailClicked(Video video) {
		// The extra key matches the one the player activity reads the video id from.
		startVideoPlayerActivity("dailymotion_video_id", video.getId());

		FirebaseAnalytics.getInstance(getContext()).logEvent("dailymotion_video_player_open", null);
	}

	@Override
	public void onVideoShareButtonClicked(Video video) {
    	// The share text combines the public watch URL built from the id with the title.
    	String videoUrl = "https://www.dailymotion.com/video/" + video.getId();
		String videoShareMessage = getString(R.string.dailymotion_video_share_message, videoUrl, video.getTitle());
		shareVideo(videoShareMessage);

		FirebaseAnalytics.getInstance(getContext()).logEvent("dailymotion_video_url_share", null);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mVideoListAdapter != null) {
			// Passes low-memory pressure on to the adapter; the adapter is null only if onCreate
			// hasn't run.
			mVideoListAdapter.onTrimMemory();
		}
	}

	public void fetchVideoList(Locale locale) {
		mVideoListFetcher.fetchVideoList(locale);
	}

    private DailyMotionVideoListFetcher mVideoListFetcher;

	private DailymotionVideoListAdapter mVideoListAdapter;
}
