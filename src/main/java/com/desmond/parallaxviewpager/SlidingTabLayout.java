/*
 * Builds one equal-width tab per ViewPager page and keeps the tab colours and a sliding underline
 * in step with the pager. setViewPager fills the strip from the pager's adapter and hooks an
 * internal page listener. That listener hands each scroll fraction or selection to TabStrip, which
 * recolours the tabs and redraws the underline, and then passes the same callback to the optional
 * outer listener. The pager must already have its adapter when setViewPager is called.
 */
package com.desmond.parallaxviewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one tab per page titled by getPageTitle, sharing the width equally,
 * with an underline that follows the pager. Tapping a tab selects its page, which also works on a
 * locked pager. Page callbacks are passed on to the listener given to setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int SELECTED_COLOR = Color.parseColor("#075fe7");
    private static final int NORMAL_COLOR = Color.parseColor("#999999");

    private TabStrip mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Tabs are laid out with width 0 and weight 1, so the strip has to stretch to the full
        // viewport for them to get any width at all.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Drops the tabs of an earlier call so the child count matches this adapter's page count.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new InternalViewPagerListener());
        PagerAdapter adapter = viewPager.getAdapter();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(15);
            // 3 dp converted to pixels with the screen density; it lifts the title off the 2 dp
            // underline drawn along the strip's bottom edge.
            tab.setPadding(0, 0, 0, (int) (3 * density));
            tab.setText(adapter.getPageTitle(i));
            // Each click listener captures its own copy of the index, so tab i always selects page
            // i.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Equal weights split the width evenly, e.g. 3 tabs in a 360 px strip get 120 px each.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Colours the current tab before any page callback arrives.
        mTabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page on the left and positionOffset the fraction moved toward the
            // next page, so the underline slides during a drag.
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // An offset of 0 snaps the underline onto the selected tab, even after a tap that
            // jumps several pages.
            mTabStrip.onViewPagerPageChanged(position, 0);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * Holds the tabs and draws the underline between tab position and the next one at offset.
     */
    private static class TabStrip extends LinearLayout {

        private Paint mPaint = new Paint();
        private float mIndicatorHeight;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; clearing this flag lets the underline be
            // drawn.
            setWillNotDraw(false);
            mPaint.setColor(SELECTED_COLOR);
            mIndicatorHeight = 2 * context.getResources().getDisplayMetrics().density;
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            // The text colour switches at the halfway point: at position 2, an offset of 0.6
            // highlights tab 3 and an offset of 0.4 keeps tab 2.
            int selected = positionOffset > 0.5f ? position + 1 : position;
            for (int i = 0; i < getChildCount(); i++) {
                ((TextView) getChildAt(i)).setTextColor(i == selected ? SELECTED_COLOR : NORMAL_COLOR);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (getChildCount() == 0) {
                return;
            }
            View tab = getChildAt(mSelectedPosition);
            float left = tab.getLeft(), right = tab.getRight();
            // The last tab has no next tab, so its underline never moves. Example: tabs spanning
            // 0-120 and 120-240 px at offset 0.25 give an underline from 30 to 150.
            if (mSelectionOffset > 0 && mSelectedPosition < getChildCount() - 1) {
                View next = getChildAt(mSelectedPosition + 1);
                left += (next.getLeft() - left) * mSelectionOffset;
                right += (next.getRight() - right) * mSelectionOffset;
            }
            canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mPaint);
        }
    }
}
