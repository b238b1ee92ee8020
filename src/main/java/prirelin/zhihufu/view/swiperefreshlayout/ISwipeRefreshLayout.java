/*
 * Adds a bottom "load more" footer for a ListView to the platform pull-to-refresh layout.
 * setFooterView must run first, because it stores the list, inflates the footer and installs a
 * scroll listener. Both that listener and dispatchTouchEvent compare the down and latest raw Y
 * with the touch slop, and call loadData when the list is at its end and the direction allows
 * bottom loading. loadData shows the loading text, sets isLoading, turns the direction to NONE and
 * calls the OnLoadListener. The caller then ends the cycle with setLoading(false), setLoadingGone,
 * setLoadingErro (tap to retry) or setLoadingNo (last page).
 */
package prirelin.zhihufu.view.swiperefreshlayout;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import prirelin.zhihufu.R;
import prirelin.zhihufu.utils.ScreenUtils;

/**
 * For adding "load more" functionality from the Bottom
 */

public class ISwipeRefreshLayout extends SwipeRefreshLayout {


    /**
     * Stored by setFooterView; most methods below dereference it, so they need that call to have
     * happened first.
     */
    private ListView mListView;
    private OnLoadListener mOnLoadListener;
    private View mListViewFooter;

    /**
     * Minimum upward drag in pixels, read from the view configuration in setFooterView.
     */
    private int mTouchSlop;
    /**
     * Raw screen Y of the last ACTION_DOWN; both Y fields are reset to 0 when a load cycle ends,
     * so a stale gesture cannot count as a pull-up.
     */
    private int mYDown;
    private int mLastY;
    /**
     * True from loadData until one of the ending methods clears it; while true, the scroll and
     * touch checks will not start another load.
     */
    private boolean isLoading = false;
    /**
     * Null until setRefreshType runs; bottom loading needs BOTTOM or BOTH here.
     */
    private SwipyRefreshLayoutDirection direction;
    Context context;


    public ISwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public ISwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }



    /**
     * TOP and BOTH keep the top pull-to-refresh gesture enabled, while BOTTOM and NONE disable it;
     * bottom loading does not read the enabled flag, only this direction.
     */
    public void setRefreshType(SwipyRefreshLayoutDirection direction) {
        this.direction = direction;
        if (this.direction == SwipyRefreshLayoutDirection.BOTTOM || this.direction == SwipyRefreshLayoutDirection.NONE) {
            this.setEnabled(false);

        } else {
            this.setEnabled(true);
        }
    }

    public boolean getIsLoad() {
        return isLoading;
    }

    private TextView tvState;

    /**
     * 点击底部加载更多
     *
     * @param context
     * @param listView
     */
    public void setFooterView(Context context, ListView listView) {
        // The slop is read only here, so pull-up detection depends on this method having run.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Inflated without a parent so it can be handed to the list as a footer; the state methods
        // later add, remove and resize it.
        mListViewFooter = LayoutInflater.from(context).inflate(R.layout.refreshlayout_listview_footer, null, false);
        tvState = mListViewFooter.findViewById(R.id.tv_rl_state);
        listView.addFooterView(mListViewFooter);
        listView.setFooterDividersEnabled(false);
        mListView = listView;
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // One less than the last visible position, so it is compared with adapter count minus
            // 2 below.
            private int lastItemIndex;//当前ListView中最后一个Item的索引

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Loads only when no top refresh runs and the direction allows bottom loading.
                // Example: 20 rows plus the footer give an adapter count of 21, and a last visible
                // position of 20 gives lastItemIndex 19 = 21 - 2, so an idle stop there after a
                // finger pull-up calls loadData.
                if (!ISwipeRefreshLayout.this.isRefreshing() && (ISwipeRefreshLayout.this.direction == SwipyRefreshLayoutDirection.BOTH || ISwipeRefreshLayout.this
                        .direction == SwipyRefreshLayoutDirection.BOTTOM)) {
                    // 当不滚动时
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItemIndex == mListView.getAdapter().getCount() -
                            2 && !isLoading && isPullingUp()) {// 剩余一条时就开始加载
                        loadData();
                    }

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
            }
        });

        // After setup the direction is NONE, so neither pull-to-refresh nor bottom loading works
        // until the caller sets a direction.
        setRefreshType(SwipyRefreshLayoutDirection.NONE);
        setColorSchemeResources(R.color.c_007dff, R.color.c_007dff,
                R.color.c_007dff, R.color.c_007dff);

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mYDown = (int) ev.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                mLastY = (int) ev.getRawY();
                // A move that is a pull-up goes straight to super; any other move falls through
                // into the ACTION_UP check below.
                if (isPullingUp()) {
                    return super.dispatchTouchEvent(ev);
                }
                // 未上拉时继续检查加载条件

            case MotionEvent.ACTION_UP:
                // 按下按键 达到加载条件  然后触发
                if (canLoad()) {
                    // canLoad itself requires a pull-up. From this switch, a load therefore starts
                    // on ACTION_UP after an upward drag of at least the slop with the list at its
                    // end.
                    loadData();
                }
                break;

            default:
                return super.dispatchTouchEvent(ev);
        }
        // Every handled path still forwards the event, so scrolling and the top refresh gesture
        // keep working.
        return super.dispatchTouchEvent(ev);
    }


    private boolean canLoad() {
        return !isRefreshing() && isBottom() && !isLoading && isPullingUp() && (direction == SwipyRefreshLayoutDirection.BOTTOM || direction ==
                SwipyRefreshLayoutDirection.BOTH);
    }

    private boolean isBottom() {
        // True when the list has items, the last adapter position (the footer when attached) is
        // visible, and the last child's bottom lies within the list. For example, a child bottom
        // of 800 in a list 800 high counts.
        return mListView.getCount() > 0 && mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1 && mListView
                .getChildAt(mListView.getChildCount() - 1).getBottom() <= mListView.getHeight();
    }

    private boolean isPullingUp() {
        // Screen Y grows downward, so an upward drag is positive. Example: down 900 and latest 850
        // give 50, which is at least a slop of 24, so this returns true.
        return (mYDown - mLastY) >= mTouchSlop;
    }


    /**
     * Without a listener nothing happens: the text, the state and the direction stay unchanged.
     */
    private void loadData() {
        if (mOnLoadListener != null) {
            // Replaces the retry handler set by setLoadingErro, so taps on the text do nothing
            // while loading.
            tvState.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            tvState.setText(getResources().getString(R.string.加载中请稍后));
            try {
                // The footer height is set to 45 dp; any exception, such as missing layout params,
                // is ignored and the height stays as it was.
                mListViewFooter.getLayoutParams().height = ScreenUtils.dip2px(context, 45);
            } catch (Exception e) {
            }

            // setLoading(true) stops a running top refresh and makes sure the footer is shown. The
            // direction then becomes NONE, which blocks further top refreshes and bottom loads
            // until the caller sets it again.
            setLoading(true);
            setRefreshType(SwipyRefreshLayoutDirection.NONE);
            mOnLoadListener.onLoad();
        }
    }


    /**
     * set footerview animation
     */
    private void animation() {

        // Scales the footer from 0 to 1 in step with the animated fraction, once, linearly over
        // 200 ms.
        final ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = animation.getAnimatedFraction();
                mListViewFooter.setScaleX(val);
                mListViewFooter.setScaleY(val);
            }
        };

        ValueAnimator loadingAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        loadingAnimator.setDuration(200);
        loadingAnimator.setInterpolator(new LinearInterpolator());
        loadingAnimator.addUpdateListener(updateListener);
        loadingAnimator.setRepeatMode(ValueAnimator.RESTART);
        loadingAnimator.setRepeatCount(0);
        loadingAnimator.start();
        loadingAnimator.addListener(new Animator.AnimatorListener() {
            boolean isCancle = false;

            @Override
            public void onAnimationStart(Animator animation) {
                isCancle = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isCancle) {
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

                isCancle = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * 设置加载状态
     *
     * @param loading
     */

    public void setLoading(boolean loading) {
        isLoading = loading;
        if (isLoading) {
            // Stops the top spinner so that it and the footer are not shown at once.
            if (isRefreshing()) {
                setRefreshing(false);
            }

            // Re-adds the footer only if it was removed earlier. It then scrolls to the new last
            // position, which is the footer, and grows it from scale 0.
            if (mListView.getFooterViewsCount() == 0) {
                mListViewFooter.setVisibility(View.VISIBLE);
                mListView.addFooterView(mListViewFooter);
                mListView.setSelection(mListView.getAdapter().getCount() - 1);
                mListViewFooter.setScaleX(0.0f);
                mListViewFooter.setScaleY(0.0f);
                animation();
            } else {
                mListViewFooter.setVisibility(View.VISIBLE);
            }
        } else {
            // Removal waits 500 ms, and is skipped when a setLoading(true) inside that window
            // started a new load.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isLoading) {
                        return;
                    }
                    // With a header/footer wrapper adapter the footer is removed. Otherwise it is
                    // removed only when exactly one footer exists, and it is hidden either way.
                    if (mListView.getAdapter() instanceof HeaderViewListAdapter) {
                        mListView.removeFooterView(mListViewFooter);
                    } else {
                        if (mListView.getFooterViewsCount() == 1) {
                            try {
                                mListView.removeFooterView(mListViewFooter);
                            } catch (Exception e) {
                            }
                        }
                        mListViewFooter.setVisibility(View.GONE);
                    }
                    mYDown = 0;
                    mLastY = 0;
                }
            }, 500);
        }
    }

    /**
     * 将所有加载转态设置为GONE
     */
    public void setLoadingGone() {
        // Does the same teardown as the delayed branch of setLoading(false), but at once, with no
        // 500 ms wait and no isLoading check.
        isLoading = false;
        if (mListView.getAdapter() instanceof HeaderViewListAdapter) {
            mListView.removeFooterView(mListViewFooter);
        } else {
            if (mListView.getFooterViewsCount() == 1) {
                try {
                    mListView.removeFooterView(mListViewFooter);
                } catch (Exception e) {

                }
            }
            mListViewFooter.setVisibility(View.GONE);
        }
        mYDown = 0;
        mLastY = 0;
    }


    /**
     * 加载错误
     */
    public void setLoadingErro() {
        isLoading = false;
        // Re-attaches the footer if an earlier teardown removed it, then scrolls to it so the
        // error is visible.
        if (mListView.getFooterViewsCount() == 0) {

            mListView.addFooterView(mListViewFooter);
            mListViewFooter.setVisibility(View.VISIBLE);
            mListView.setSelection(mListView.getAdapter().getCount() - 1);
        } else {
            mListViewFooter.setVisibility(View.VISIBLE);
        }
        tvState.setText(getResources().getString(R.string.加载失败));
        try {
            mListViewFooter.getLayoutParams().height = ScreenUtils.dip2px(context, 45);
        } catch (Exception e) {
        }
        tvState.setEnabled(true);
        // A tap disables the text to ignore repeat taps and calls loadData, which swaps in the
        // no-op listener. If no OnLoadListener is set, the text stays disabled.
        tvState.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tvState.setEnabled(false);
                loadData();
            }
        });
    }

    /**
     * 末页不可点击的加载View
     */
    public void setLoadingNo() {
        isLoading = false;
        if (mListView.getFooterViewsCount() == 0) {
            mListView.addFooterView(mListViewFooter);
            mListViewFooter.setVisibility(View.VISIBLE);
            mListView.setSelection(mListView.getAdapter().getCount() - 1);
        } else {
            mListViewFooter.setVisibility(View.VISIBLE);
        }
        tvState.setText(getResources().getString(R.string.已全部加载));
        try {
            // The final footer is 35 dp, shorter than the 45 dp used for loading and error.
            mListViewFooter.getLayoutParams().height = ScreenUtils.dip2px(context, 35);
        } catch (Exception e) {
        }
        // A disabled view gets no clicks, so any retry listener left by setLoadingErro no longer
        // fires.
        tvState.setEnabled(false);
    }

    /**
     * loadData does nothing until this has been set.
     */
    public void setOnLoadListener(OnLoadListener loadListener) {
        mOnLoadListener = loadListener;
    }


}
