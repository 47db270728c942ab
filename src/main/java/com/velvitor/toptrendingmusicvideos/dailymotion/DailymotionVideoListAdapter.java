/*
 * Binds Dailymotion videos to list item views from the base adapter and gives each row an elevated
 * card. The view holder loads the thumbnail through the shared image fetcher and shows the title,
 * a shortened view count and a formatted duration. It hides the like and dislike counts and
 * registers itself as the click listener for the row and the share button.
 */
package com.velvitor.toptrendingmusicvideos.dailymotion;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.velvitor.toptrendingmusicvideos.R;
import com.velvitor.toptrendingmusicvideos.common.BaseVideoListAdapter;
import com.velvitor.toptrendingmusicvideos.dailymotion.model.Video;

public class DailymotionVideoListAdapter extends BaseVideoListAdapter<Video> {

    public DailymotionVideoListAdapter(Context context) {
		super(context);
    }

    @Override
    public BaseVideoListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		View listItemView = layoutInflater.inflate(R.layout.view_video_list_item, parent, false);
    	// ViewCompat is used so the elevation call is made safely on every API level.
    	ViewCompat.setElevation(listItemView, parent.getResources().getDimension(R.dimen.video_list_item_view_elevation));

        return new DailymotionVideoListItemViewHolder(listItemView);
    }

    public class DailymotionVideoListItemViewHolder extends BaseVideoListItemViewHolder {

        public DailymotionVideoListItemViewHolder(View itemView) {
            super(itemView);
			// Center crop fills the thumbnail view, trimming the edges instead of letterboxing.
			mVideoThumbnailImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void setVideo(Video video) {
        	mVideo = video;

            String thumbnailUrl = video.getThumbnailUrl();
            // Without a thumbnail URL no image request is made.
            if (!TextUtils.isEmpty(thumbnailUrl)) {
                //  Load preview image for dailymotion video
                mImageFetchRequestId = mImageFetcher.fetchImage(
                        video.getId(), thumbnailUrl, "dailymotion", mThumbnailWidth, this);
            }

            mVideoTitleTextView.setText(mVideo.getTitle());

            long views = mVideo.getViewsCount();
            String viewsText = String.valueOf(views);
            // Counts above 1000 show in whole thousands, truncated: 1500 gives "1K" and 25999
            // gives "25K", while exactly 1000 stays "1000".
            if (views > 1000) {
                viewsText = views/1000 + "K";
            }
            mVideoViewCountTextView.setText(String.format(itemView.getContext()
                                                   .getString(R.string.video_views_count), viewsText));

			mVideoLikesCountTextView.setVisibility(View.GONE);
			mVideoDislikesCountTextView.setVisibility(View.GONE);

            String duration = formatDurationText(mVideo.getDuration());
            mVideoDurationTextView.setText(duration);

            itemView.setOnClickListener(this);
            mShareButton.setOnClickListener(this);
        }

        /**
         * Splits seconds into hours, minutes and seconds, each zero-padded to two digits, and adds
         * the hours part only when non-zero: 3725 gives "01:02:05" and 65 gives "01:05".
         */
        private String formatDurationText(final long durationInSeconds) {
			long hours = durationInSeconds / 3600;
			long minutes = (durationInSeconds % 3600) / 60;
			long seconds = durationInSeconds % 60;

			StringBuilder strBuilder = new StringBuilder();
			if (hours > 0) {
				strBuilder.append(String.format("%02d", hours)).append(":");
			}

			return strBuilder.append(String.format("%02d", minutes))
					.append(":")
					.append(String.format("%02d", seconds))
					.toString();
        }
    }
}
