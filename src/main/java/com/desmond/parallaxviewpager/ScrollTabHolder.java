/*
 * Callbacks a pager tab implements so its scroll view can follow a shared header and react to page
 * selection.
 */
package com.desmond.parallaxviewpager;

import android.widget.ScrollView;

public interface ScrollTabHolder {
    void adjustScroll(int scrollHeight, int headerHeight);
    void onScrollViewScroll(ScrollView scrollView, int x, int y, int oldx, int oldy, int pagePosition);
    void onPageSelected(int position);
}
