package com.desmond.parallaxviewpager;

import android.support.v4.app.Fragment;
import android.widget.ScrollView;

/**
 * A page whose content scrolls under the shared header. Its scroll changes go to the hosting
 * activity (a ScrollTabHolder) with the page position, and the host lines the page up with the
 * header through adjustScroll when the page is selected.
 */
public abstract class ScrollViewFragment extends Fragment implements ScrollTabHolder {

    protected int mPosition;
    protected NotifyingScrollView mScrollView;

    /**
     * mScrollView must be set before this is called.
     */
    protected void setScrollViewOnScrollListener() {
        mScrollView.setOnScrollChangedListener(new NotifyingScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
                ((ScrollTabHolder) getActivity()).onScrollViewScroll(who, l, t, oldl, oldt, mPosition);
            }
        });
    }

    /**
     * The header is scrollHeight px visible out of headerHeight, so the page scrolls by the part
     * that is hidden: its spacer then ends where the header ends.
     */
    @Override
    public void adjustScroll(int scrollHeight, int headerHeight) {
        if (mScrollView != null) {
            mScrollView.scrollTo(0, headerHeight - scrollHeight);
        }
    }

    @Override
    public void onScrollViewScroll(ScrollView scrollView, int x, int y, int oldx, int oldy, int pagePosition) {
    }

    @Override
    public void onPageSelected(int position) {
    }
}
