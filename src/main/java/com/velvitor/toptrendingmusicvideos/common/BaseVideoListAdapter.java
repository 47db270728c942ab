/*
 * Provides a generic RecyclerView adapter over a list of videos of type T, leaving row binding to
 * holder subclasses through setVideo. Each holder looks up its row views, loads thumbnails with
 * the adapter's shared ImageFetcher and fades them in. It forwards row and share-button taps to
 * the adapter's click listener. When RecyclerView recycles a row, or fails to, the holder cancels
 * its pending fetch and clears its image, listeners and video.
 */
package com.velvitor.toptrendingmusicvideos.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvitor.toptrendingmusicvideos.R;
import com.velvitor.toptrendingmusicvideos.util.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseVideoListAdapter <T>
        extends RecyclerView.Adapter<BaseVideoListAdapter<T>.BaseVideoListItemViewHolder> {

    public interface OnVideoItemClickListener<T> {
        void onVideoThumbnailClicked(T video);

        void onVideoShareButtonClicked(T video);
    }

    /**
     * Inner rather than static, so holders reach the adapter's mImageFetcher and
     * mOnVideoItemClickListener directly.
     */
    public abstract class BaseVideoListItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, ImageFetcher.ImageFetchListener {

        protected TextView mVideoTitleTextView;

        protected TextView mVideoViewCountTextView;

        protected TextView mVideoLikesCountTextView;

        protected TextView mVideoDislikesCountTextView;

        protected TextView mVideoDurationTextView;

        protected ImageButton mShareButton;

        protected ImageView mVideoThumbnailImageView;

        /**
         * Id of the thumbnail fetch this row is waiting for, -1 until a fetch is recorded;
         * onImageFetchComplete compares against it to drop results meant for an earlier binding.
         */
        protected int mImageFetchRequestId = -1;

        private Animation mFadeInAnimation;

        protected T mVideo;

        /**
         * Called from onBindViewHolder for each bound position; the callbacks in this class read
         * mVideo and mImageFetchRequestId, but this class itself only clears mVideo.
         */
        public abstract void setVideo(T video);

        public BaseVideoListItemViewHolder(View itemView) {
            super(itemView);
            mVideoThumbnailImageView = itemView.findViewById(R.id.video_thumbnail_image_view);
            mShareButton = itemView.findViewById(R.id.share_btn);
            mVideoTitleTextView = itemView.findViewById(R.id.video_title_text_view);
            mVideoViewCountTextView = itemView.findViewById(R.id.video_view_count_text_view);
            mVideoLikesCountTextView = itemView.findViewById(R.id.video_likes_count_text_view);
            mVideoDislikesCountTextView = itemView.findViewById(R.id.video_dislikes_count_text_view);
            mVideoDurationTextView = itemView.findViewById(R.id.video_duration_text_view);
            mFadeInAnimation = AnimationUtils.loadAnimation(itemView.getContext(), android.R.anim.fade_in);
            mFadeInAnimation.setDuration(itemView.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
        }

        /**
         * Stops the pending fetch and blanks the thumbnail so a reused row does not show the
         * previous video's image. It also detaches the click listeners so taps cannot report the
         * cleared video.
         */
        public void cleanUp() {
            mImageFetcher.stopImageFetch(mImageFetchRequestId);
            mVideoThumbnailImageView.setImageDrawable(null);
            mFadeInAnimation.reset();
            itemView.setOnClickListener(null);
            mShareButton.setOnClickListener(null);
            mVideo = null;
        }

        @Override
        public void onClick(View view) {
            int viewId = view.getId();

            if (mOnVideoItemClickListener == null) {
                return;
            }

            // Both the row container and the share button route here; any other view id is
            // ignored.
            if (viewId == R.id.video_list_item_container) {
                mOnVideoItemClickListener.onVideoThumbnailClicked(mVideo);
                return;
            }

            if (viewId == R.id.share_btn) {
                mOnVideoItemClickListener.onVideoShareButtonClicked(mVideo);
                return;
            }
        }

        @Override
        public void onImageFetchComplete(Bitmap bitmap, int requestId) {
            // For example, a row rebound from request 5 to request 7 ignores a late result for 5,
            // so it never shows the old thumbnail.
            if (mImageFetchRequestId != requestId) {
                return;
            }

            if (bitmap != null) {
                mVideoThumbnailImageView.startAnimation(mFadeInAnimation);
                mVideoThumbnailImageView.setImageBitmap(bitmap);
            }
        }

        /**
         * This overload carries no request id, so it applies any non-null bitmap without the
         * staleness check.
         */
        @Override
        public void onImageFetchComplete(Bitmap bitmap) {
            if (bitmap != null) {
                mVideoThumbnailImageView.startAnimation(mFadeInAnimation);
                mVideoThumbnailImageView.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onImageFetchCancelled(int requestId) {
            //Empty
        }
    }

    /**
     * setVideos copies the caller's list, so later changes to that list do not reach the adapter.
     */
    private ArrayList<T> mVideos;
    /**
     * Read with getDimension, so the value is in pixels for the current screen density.
     */
    protected float mThumbnailWidth;
    protected ImageFetcher mImageFetcher;
    private OnVideoItemClickListener<T> mOnVideoItemClickListener;

    public void setVideos(List<T> videos) {
        mVideos = new ArrayList<>(videos);
    }

    public void removeAllVideos() {
        mVideos.clear();
    }

    public BaseVideoListAdapter(Context context) {
        mVideos = new ArrayList<>();
        mThumbnailWidth = context.getResources().getDimension(R.dimen.video_thumbnail_width);
        mImageFetcher = new ImageFetcher(context);
    }

    public void setOnVideoItemClickListener(OnVideoItemClickListener<T> onVideoItemClickListener) {
        this.mOnVideoItemClickListener = onVideoItemClickListener;
    }

    public void onTrimMemory() {
        ImageFetcher.onTrimMemory();
    }

    public void cleanUp() {
        mImageFetcher.cleanUp();
        removeAllVideos();
    }

    @Override
    public void onBindViewHolder(BaseVideoListItemViewHolder holder, int position) {
        holder.setVideo(mVideos.get(position));
    }

    @Override
    public void onViewRecycled(BaseVideoListItemViewHolder holder) {
        holder.cleanUp();
    }


    /**
     * Returning true tells RecyclerView to recycle the holder anyway, after cleanUp has reset it
     * as in a normal recycle.
     */
    @Override
    public boolean onFailedToRecycleView(BaseVideoListItemViewHolder holder) {
        holder.cleanUp();
        return true;
    }

    @Override
    public int getItemCount() {
        return mVideos.size();
    }
}
