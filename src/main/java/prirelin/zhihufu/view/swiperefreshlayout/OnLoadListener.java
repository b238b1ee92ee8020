package prirelin.zhihufu.view.swiperefreshlayout;

/**
 * Listener for loading more items in SwipeRefreshLayout
 */
public interface OnLoadListener {
    /**
     * isLoading stays true until setLoading(false), setLoadingGone, setLoadingErro or
     * setLoadingNo.
     */
    public void onLoad();
}
