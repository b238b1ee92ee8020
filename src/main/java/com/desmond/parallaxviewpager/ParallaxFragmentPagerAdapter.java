package com.desmond.parallaxviewpager;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Pager adapter over numFragments ScrollTabHolder pages. It keeps each page's holder, so the
 * host can line a newly selected page up with the header.
 */
public abstract class ParallaxFragmentPagerAdapter extends FragmentPagerAdapter {

    private SparseArray<ScrollTabHolder> mScrollTabHolders = new SparseArray<>();
    private int mNumFragments;

    public ParallaxFragmentPagerAdapter(FragmentManager fm, int numFragments) {
        super(fm);
        mNumFragments = numFragments;
    }

    @Override
    public int getCount() {
        return mNumFragments;
    }

    /**
     * Also called for fragments the FragmentManager restores, which getItem never builds again.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object object = super.instantiateItem(container, position);
        mScrollTabHolders.put(position, (ScrollTabHolder) object);
        return object;
    }

    ScrollTabHolder getScrollTabHolder(int position) {
        return mScrollTabHolders.get(position);
    }
}
