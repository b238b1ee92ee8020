/*
 * Callback for scroll changes of an XFHorizontalScrollView, with the new and old offsets.
 */
package prirelin.zhihufu.view;

public interface XFScrollViewListener {
    void onScrollChanged(XFHorizontalScrollView scrollView,
                         int x, int y, int oldx, int oldy);
}
