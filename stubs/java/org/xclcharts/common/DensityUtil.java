/*
 * Stand-in for XCL-Charts (org.xclcharts), not served by any registry: only the members the app
 * calls, written from the app's callers (prirelin.zhihufu.view.MRadarChartView).
 */
package org.xclcharts.common;

import android.content.Context;

public class DensityUtil {

    /** dp to px, rounded. */
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
