/*
 * Stand-in for XCL-Charts (org.xclcharts), not served by any registry: only the members the app
 * calls, written from the app's callers (prirelin.zhihufu.view.MRadarChartView).
 */
package org.xclcharts.common;

/** Turns a data value into the text drawn beside its point. */
public interface IFormatterDoubleCallBack {
    String doubleFormatter(Double value);
}
