/*
 * Supplies the two video-list pages of the main pager and tracks which fragment sits at each
 * position, so it can tell them when they become visible or hidden. getItem and instantiateItem
 * both record a weak reference at the page's position. onPageSelected runs once the activity
 * registers this adapter as a pager listener. It posts a task that marks the selected fragment
 * visible and every other still-live fragment hidden.
 */
package com.velvitor.toptrendingmusicvideos;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velvitor.toptrendingmusicvideos.common.BaseVideoListFragment;
import com.velvitor.toptrendingmusicvideos.dailymotion.DailymotionVideoListFragment;
import com.velvitor.toptrendingmusicvideos.youtube.YoutubeVideoListFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VideoListFragmentPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {


    /**
     * Implemented by each page fragment; on every page selection the adapter calls one of the two
     * methods on each tracked fragment that is still alive.
     */
    public interface FragmentPageVisibilityChangedListener {
        void onFragmentPageVisible();

        void onFragmentPageHidden();
    }

    /**
     * The index equals the page position. Weak references let fragments destroyed by the state
     * adapter be collected, so an entry may read null, and padding entries start out null.
     */
    private ArrayList<WeakReference<BaseVideoListFragment>> mFragmentRefs;
    private String[] mFragmentPageNames;
    private Handler mHandler;

    public VideoListFragmentPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        // Holds one title per position; the array needs at least getCount entries, or getPageTitle
        // throws for the missing index.
        mFragmentPageNames = context.getResources().getStringArray(R.array.fragment_page_names);
        mFragmentRefs = new ArrayList<>();
        // Bound to the looper of the thread that creates the adapter, which is the main thread
        // when it is built from the activity's onCreate.
        mHandler = new Handler();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentPageNames[position];
    }

    @Override
    public Fragment getItem(int position) {
        BaseVideoListFragment fragment = null;
        if (position == 0) {
            fragment = new YoutubeVideoListFragment();
        }

        if (position == 1) {
            fragment = new DailymotionVideoListFragment();
        }

        if (fragment == null) {
            return null;
        }
        // Replaces an existing slot, otherwise appends; instantiateItem then puts it at its
        // position.
        if (mFragmentRefs.size() > position) {
            mFragmentRefs.set(position, new WeakReference<>(fragment));
        } else {
            mFragmentRefs.add(new WeakReference<>(fragment));
        }
        return fragment;
    }

    /**
     * Also keeps the fragments that the state adapter restores without calling getItem, each at
     * its position.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);
        // Pads with empty references so that set is in range: with an empty list and position 1,
        // two empty entries are added and index 1 is then filled.
        while (mFragmentRefs.size() <= position) {
            mFragmentRefs.add(new WeakReference<BaseVideoListFragment>(null));
        }
        // The cast holds because getItem only returns BaseVideoListFragment subclasses.
        mFragmentRefs.set(position, new WeakReference<>((BaseVideoListFragment) fragment));
        return fragment;
    }

    @Override
    public int getCount() {
        // Fixed at 2, matching the positions getItem handles and the two tabs.
        return 2;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        // Deferred to the handler, so the notifications run after the pager's selection callback
        // has returned rather than inside it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Empty until instantiateItem has run at least once.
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
