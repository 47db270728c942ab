/*
 * Adapts YouTube Data API Video objects to the shared video list item views supplied by
 * BaseVideoListAdapter. onCreateViewHolder inflates the item layout, gives it an elevation and
 * wraps it in a holder. setVideo then requests the high-quality thumbnail and fills in the title,
 * the view, like and dislike counts shortened to thousands, and a duration parsed from the ISO
 * 8601 string. The duration regex is compiled once per adapter and reused for every bind. Each
 * bound item routes clicks on the row and on its share button to its holder.
 */
package com.velvitor.toptrendingmusicvideos.youtube;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.velvitor.toptrendingmusicvideos.R;
import com.velvitor.toptrendingmusicvideos.common.BaseVideoListAdapter;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoContentDetails;
import com.google.api.services.youtube.model.VideoStatistics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeVideoListAdapter extends BaseVideoListAdapter<Video> {

    private Pattern mVideoDurationPattern;

    public YoutubeVideoListAdapter(Context context) {
        super(context);
        // Matches the time part of an ISO 8601 duration such as "PT1H2M5S": group 2 is hours,
        // group 4 is minutes, group 5 is seconds. The seconds part is required, so "PT4M" does not
        // match and the duration text is left empty.
        mVideoDurationPattern=Pattern.compile("((\\d+)H)?((\\d+)M)?(\\d+)S");
    }


    @Override
    public BaseVideoListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItemView= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_video_list_item,parent,false);
        // ViewCompat applies the elevation from the dimension resource on platforms that support
        // it, and on older ones the call has no effect.
        ViewCompat.setElevation(listItemView,parent.getResources().getDimension(R.dimen.video_list_item_view_elevation));
        return new YoutubeVideoListItemViewHolder(listItemView);
    }

    public class YoutubeVideoListItemViewHolder extends BaseVideoListItemViewHolder {

        public YoutubeVideoListItemViewHolder(View itemView) {
            super(itemView);
            // CENTER_CROP fills the whole thumbnail view and crops whatever overflows.
            mVideoThumbnailImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void setVideo(Video video) {
            mVideo=video;
            // Only the "high" thumbnail size is used. When the video has none, no image fetch is
            // requested.
            Thumbnail thumbnail=video.getSnippet().getThumbnails().getHigh();
            if (thumbnail!=null){
                mImageFetchRequestId=mImageFetcher.fetchImage(video.getId(),thumbnail.getUrl(),"youtube",mThumbnailWidth,this);
            }
            mVideoTitleTextView.setText(mVideo.getSnippet().getTitle());
            VideoStatistics videoStatistics=video.getStatistics();

            // Without statistics the view count shows as 0. The like and dislike counts below are
            // hidden instead.
            long videoViewCount=0;
            if (videoStatistics!=null){
                videoViewCount=videoStatistics.getViewCount().longValue();
            }
            String viewCountText=String.valueOf(videoViewCount);
            // Integer division truncates counts: 1999 becomes "1K" and 2,500,000 becomes "2500K".
            // Exactly 1000 is not greater than 1000, so it stays "1000".
            if (videoViewCount>1_000){
                viewCountText=String.valueOf(videoViewCount/1000)+"K";
            }
            // The string resource is a format pattern that takes the shortened count as its
            // argument.
            mVideoViewCountTextView.setText(String.format(itemView.getContext().getString(R.string.video_views_count),viewCountText));

            if (videoStatistics!=null&&videoStatistics.getLikeCount()!=null){
                long likesCount=videoStatistics.getLikeCount().longValue();
                String likesCountText=String.valueOf(likesCount);
                if (likesCount>1_000){
                    likesCountText=String.valueOf(likesCount/1000)+ "K";
                }
                mVideoLikesCountTextView.setVisibility(View.VISIBLE);
                mVideoLikesCountTextView.setText(likesCountText);
            } else {
                mVideoLikesCountTextView.setVisibility(View.GONE);
            }

            if (videoStatistics!=null&&videoStatistics.getDislikeCount()!=null){
                long dislikesCount=videoStatistics.getDislikeCount().longValue();
                String dislikesCountText=String.valueOf(dislikesCount);
                if (dislikesCount>1_000){
                    dislikesCountText=String.valueOf(dislikesCount/1000)+"K";
                }
                mVideoDislikesCountTextView.setVisibility(View.VISIBLE);
                mVideoDislikesCountTextView.setText(dislikesCountText);
            } else {
                mVideoDislikesCountTextView.setVisibility(View.GONE);
            }

            // The text is cleared first so a recycled holder does not keep the previous video's
            // duration when this one has none or it fails to match.
            mVideoDurationTextView.setText("");
            VideoContentDetails videoContentDetails=video.getContentDetails();
            if (videoContentDetails!=null&&videoContentDetails.getDuration()!=null){
                Matcher matcher=mVideoDurationPattern.matcher(videoContentDetails.getDuration());
                // find() searches inside the string, so "PT1H2M5S" becomes "01:02:05", "PT3M7S"
                // becomes "03:07", and "PT45S" becomes just "45". Hours and minutes are
                // zero-padded only when present.
                if (matcher.find()){
                    String videoDuration="";
                    if (!TextUtils.isEmpty(matcher.group(2))){
                        videoDuration+=String.format("%02d",Integer.parseInt(matcher.group(2)))+":";
                    }
                    if (!TextUtils.isEmpty(matcher.group(4))){
                        videoDuration+=String.format("%02d",Integer.parseInt(matcher.group(4)))+":";
                    }
                    videoDuration+=String.format("%02d",Integer.parseInt(matcher.group(5)));
                    mVideoDurationTextView.setText(videoDuration);
                }
            }

            // The holder itself is the click listener for both the whole row and its share button.
            itemView.setOnClickListener(this);
            mShareButton.setOnClickListener(this);
        }
    }
}
