/*
 * Builds the app's main screen: a toolbar, a two-page pager whose adapter creates one video list
 * per source, a tab strip with one logo tab per page, and a banner ad. onCreate must create the
 * tabs before onStart runs. onStart links tabs and pager in both directions and registers the
 * adapter and an ad-reloading listener on the pager. onStop removes all of them, so each start
 * registers exactly one set.
 */
package com.velvitor.toptrendingmusicvideos;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.velvitor.toptrendingmusicvideos.common.BaseActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

public class MainActivity extends BaseActivity {

    /**
     * Loads a fresh ad each time a page is selected; it is registered only between onStart and
     * onStop, after onCreate has set mAdView.
     */
    private ViewPager.SimpleOnPageChangeListener mSimpleOnPageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    requestAds();
                }
            };

    private ViewPager mViewPager;
    private VideoListFragmentPagerAdapter mVideoListFragmentPagerAdapter;
    private TabLayout mTabLayout;
    /**
     * Both tab listeners are rebuilt in each onStart and dropped in onStop, so the removals in
     * onStop target the same instances that were added.
     */
    private TabLayout.TabLayoutOnPageChangeListener mTabLayoutOnPageChangeListener;
    private TabLayout.ViewPagerOnTabSelectedListener mViewPagerOnTabSelectedListener;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setSupportActionBar(findViewById(R.id.toolBar));

        mVideoListFragmentPagerAdapter = new VideoListFragmentPagerAdapter(this, getSupportFragmentManager());
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mVideoListFragmentPagerAdapter);

        // Must run before onStart, which builds its listeners from mTabLayout.
        initTabs();

        mAdView = findViewById(R.id.ad_view);
        requestAds();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Keeps the tab indicator in step with pager swipes; the tab-selected listener below does
        // the reverse, turning a tab tap into a page change.
        mTabLayoutOnPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(mTabLayout);
        mViewPager.addOnPageChangeListener(mTabLayoutOnPageChangeListener);
        // The adapter listens so it can tell the selected page's fragment it is visible and the
        // others that they are hidden.
        mViewPager.addOnPageChangeListener(mVideoListFragmentPagerAdapter);
        mViewPager.addOnPageChangeListener(mSimpleOnPageChangeListener);

        mViewPagerOnTabSelectedListener = new TabLayout.ViewPagerOnTabSelectedListener(mViewPager);
        mTabLayout.addOnTabSelectedListener(mViewPagerOnTabSelectedListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mViewPager.removeOnPageChangeListener(mSimpleOnPageChangeListener);
        mViewPager.removeOnPageChangeListener(mVideoListFragmentPagerAdapter);
        mViewPager.removeOnPageChangeListener(mTabLayoutOnPageChangeListener);
        mTabLayoutOnPageChangeListener = null;

        mTabLayout.removeOnTabSelectedListener(mViewPagerOnTabSelectedListener);
        mViewPagerOnTabSelectedListener = null;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    private void requestAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void initTabs() {
        mTabLayout = findViewById(R.id.tabLayout);
        // Tabs are added in page order: the adapter builds the YouTube list at position 0 and the
        // Dailymotion list at position 1.
        initTab(mTabLayout, R.drawable.youtube_logo);
        initTab(mTabLayout, R.drawable.dailymotion_logo);
    }

    private void initTab(TabLayout tabLayout, int resourceId) {
        TabLayout.Tab tab = tabLayout.newTab();
        AppCompatImageView imageView = new AppCompatImageView(this);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // The wrapped drawable takes its tint from the color state list, so the logo color follows
        // the tab's state; SRC_ATOP paints the tint only over the logo's own pixels, keeping its
        // shape.
        Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(resourceId));
        DrawableCompat.setTintList(drawable, getResources().getColorStateList(R.color.tab_tint_color_state_list));
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_ATOP);
        imageView.setImageDrawable(drawable);
        tab.setCustomView(imageView);
        tabLayout.addTab(tab);
    }
}
