/*
 * Static helpers that read pixel sizes from the context's resources: screen width and height, the
 * status bar height looked up by resource name, and a dp-to-px conversion.
 */
package prirelin.zhihufu.utils;

import android.content.Context;

/**
 * 屏幕尺寸相关, 单位 px
 */
public class ScreenUtils {

    private ScreenUtils() {
        // Throwing here also stops instances created through reflection, not only direct
        // construction.
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 状态栏高度, 系统没有该尺寸时为 0
     */
    public static int getStatusHeight(Context context) {
        // getIdentifier returns 0 when the platform has no such resource, which is why the result
        // is checked for being positive.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values, e.g. 10 dp
        // at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }
}
