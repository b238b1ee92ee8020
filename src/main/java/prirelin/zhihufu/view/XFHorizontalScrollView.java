package prirelin.zhihufu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports every scroll change to an XFScrollViewListener. Whoever
 * listens decides when the scrolling has stopped (ActivityShoot samples scrollX after release).
 */
public class XFHorizontalScrollView extends HorizontalScrollView {

    private XFScrollViewListener scrollViewListener;

    public XFHorizontalScrollView(Context context) {
        super(context);
    }

    public XFHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XFHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setESScrollViewListener(XFScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
