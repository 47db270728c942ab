package com.velvitor.toptrendingmusicvideos;

import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velvitor.toptrendingmusicvideos.common.BaseVideoListFragment;
import com.velvitor.toptrendingmusicvideos.dailymotion.DailymotionVideoListFragment;
import com.velvitor.toptrendingmusicvideos.youtube.YoutubeVideoListFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Supplies the two list fragments. As a page change listener, it also tells each fragment whether
 * its page is now visible or hidden.
 */
public class VideoListFragmentPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {


    public interface FragmentPageVisibilityChangedListener {
        void onFragmentPageVisible();

        void onFragmentPageHidden();
    }

    /**
     * Indexed by page position. The references are weak so that holding them here does not keep
     * released fragments reachable.
     */
    private ArrayList<WeakReference<BaseVideoListFragment>> mFragmentRefs;
    private String[] mFragmentPageNames;
    private Handler mHandler;

    public VideoListFragmentPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        mFragmentPageNames = context.getResources().getStringArray(R.array.fragment_page_names);
        mFragmentRefs = new ArrayList<>();
        mHandler = new Handler();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentPageNames[position];
    }

    @SuppressWarnings("unchecked")
    @Override
    public Fragment getItem(int position) {
        BaseVideoListFragment fragment = null;
        // Only positions 0 and 1 produce a fragment, matching getCount; any other position returns
        // null.
        if (position == 0) {
            fragment = new YoutubeVideoListFragment();
        }

        if (position == 1) {
            fragment = new DailymotionVideoListFragment();
        }

        if (fragment == null) {
            return null;
        }
        // Replaces an existing slot, otherwise appends. The index equals the position only while
        // new positions arrive in order 0, 1.
        if (mFragmentRefs.size() > position) {
            mFragmentRefs.set(position, new WeakReference<>(fragment));
        } else {
            mFragmentRefs.add(new WeakReference(fragment));
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onPageSelected(final int position) {
        // Deferred to a later turn of the looper of the thread that created the adapter, after the
        // current page change dispatch.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Empty until getItem has run at least once.
                if (mFragmentRefs.size() == 0) {
                    return;
                }

                FragmentPageVisibilityChangedListener fragment = mFragmentRefs.get(position).get();
                if (fragment != null) {
                    fragment.onFragmentPageVisible();
                }

                //Checking null values in case they're released due to memory constraints
                for (int i = 0; i < mFragmentRefs.size(); ++i) {
                    if (i == position) {
                        continue;
                    }

                    fragment = mFragmentRefs.get(i).get();
                    if (fragment != null) {
                        fragment.onFragmentPageHidden();
                    }
                }
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
