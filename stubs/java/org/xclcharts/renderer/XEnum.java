/*
 * Stand-in for XCL-Charts (org.xclcharts), not served by any registry: only the members the app
 * calls, written from the app's callers (prirelin.zhihufu.view.MRadarChartView).
 */
package org.xclcharts.renderer;

public class XEnum {

    /** How a data area is drawn: filled, outlined, or filled and then outlined. */
    public enum DataAreaStyle {
        FILL, STROKE, FILL_AND_STROKE
    }

    /** Marker drawn on each data point (no marker when none is set). */
    public enum DotStyle {
        RING
    }

    /** Stroke of the data outline. */
    public enum LineStyle {
        SOLID
    }
}
