package com.desmond.parallaxviewpager;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ScrollView;

import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.view.ScrollViewPager;

/**
 * Screen with a header above a pager of scrolling pages. The current page's scroll moves the
 * header (scrollHeader); on a page change the new page is scrolled so that it matches where the
 * header is.
 */
public abstract class ParallaxViewPagerBaseActivity extends BaseActivity implements ScrollTabHolder {

    protected View mHeader;
    protected ScrollViewPager mViewPager;
    protected ParallaxFragmentPagerAdapter mAdapter;
    protected int mNumFragments;
    protected int mMinHeaderHeight;
    protected int mHeaderHeight;
    protected int mMinHeaderTranslation;

    protected abstract void initValues();

    protected abstract void setupAdapter();

    /**
     * scrollY is the scroll of the page at position, which is the current page.
     */
    protected abstract void scrollHeader(int scrollY, int position);

    protected ViewPager.OnPageChangeListener getViewPagerChangeListener() {
        return new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ScrollTabHolder holder = mAdapter.getScrollTabHolder(position);
                if (holder != null) {
                    holder.adjustScroll((int) (mHeader.getHeight() + mHeader.getTranslationY()), mHeader.getHeight());
                    holder.onPageSelected(position);
                }
            }
        };
    }

    @Override
    public void adjustScroll(int scrollHeight, int headerHeight) {
    }

    /**
     * Only the current page moves the header; the last argument is the page position.
     */
    @Override
    public void onScrollViewScroll(ScrollView scrollView, int x, int y, int oldx, int oldy, int pagePosition) {
        if (mViewPager.getCurrentItem() == pagePosition) {
            scrollHeader(scrollView.getScrollY(), pagePosition);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }
}
