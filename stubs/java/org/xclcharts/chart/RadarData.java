/*
 * Stand-in for XCL-Charts (org.xclcharts), not served by any registry: only the members the app
 * calls, written from the app's callers (prirelin.zhihufu.view.MRadarChartView).
 */
package org.xclcharts.chart;

import java.util.List;

import org.xclcharts.renderer.XEnum;

/** One series of a radar chart: a value per category, its colour and how its area is drawn. */
public class RadarData {

    /** Point markers of the series. */
    public static class PlotLine {
        XEnum.DotStyle dotStyle;

        public void setDotStyle(XEnum.DotStyle style) {
            dotStyle = style;
        }
    }

    final String key;
    final List<Double> data;
    final int color;
    final XEnum.DataAreaStyle areaStyle;
    XEnum.LineStyle lineStyle = XEnum.LineStyle.SOLID;
    private final PlotLine plotLine = new PlotLine();

    public RadarData(String key, List<Double> data, int color, XEnum.DataAreaStyle areaStyle) {
        this.key = key;
        this.data = data;
        this.color = color;
        this.areaStyle = areaStyle;
    }

    public PlotLine getPlotLine() {
        return plotLine;
    }

    /** SOLID is the only outline style. */
    public void setLineStyle(XEnum.LineStyle style) {
        lineStyle = style;
    }
}
