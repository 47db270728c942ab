/*
 * Holds one Dailymotion video as five mutable fields filled through setters. RulesTest shows
 * VideosParser setting them from each list entry, and leaving the view count and duration at 0
 * when an entry lacks them or has null.
 */
package com.velvitor.toptrendingmusicvideos.dailymotion.model;

/**
 * One Dailymotion video with the fields that VideosParser reads from the API's list.
 */
public class Video {

    private String mId;
    private String mTitle;
    private String mThumbnailUrl;
    /**
     * Kept as a long so that counts past the int range fit. A body whose count goes past the long
     * range is expected to leave the whole list unread.
     */
    private long mViewsCount;
    private long mDuration;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        mThumbnailUrl = thumbnailUrl;
    }

    public long getViewsCount() {
        return mViewsCount;
    }

    public void setViewsCount(long viewsCount) {
        mViewsCount = viewsCount;
    }

    /**
     * In seconds.
     */
    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }
}
