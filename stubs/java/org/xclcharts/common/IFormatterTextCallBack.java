/*
 * Stand-in for XCL-Charts (org.xclcharts), not served by any registry: only the members the app
 * calls, written from the app's callers (prirelin.zhihufu.view.MRadarChartView).
 */
package org.xclcharts.common;

/** Turns an axis tick value (given as text) into the tick label. */
public interface IFormatterTextCallBack {
    String textFormatter(String value);
}
