/*
 * Stand-in for XCL-Charts (org.xclcharts), not served by any registry: only the members the app
 * calls, written from the app's callers (prirelin.zhihufu.view.MRadarChartView).
 */
package org.xclcharts.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

import org.xclcharts.common.IFormatterDoubleCallBack;
import org.xclcharts.common.IFormatterTextCallBack;
import org.xclcharts.renderer.XEnum;

/**
 * Radar chart: categories are spokes placed clockwise from the top; the web has one polygon per
 * axis step up to the axis maximum; each RadarData is drawn as a polygon whose corners sit at
 * value / max along the spokes. Sizes are in pixels.
 */
public class RadarChart {

    /** The value axis, drawn along the first spoke unless hidden. */
    public static class DataAxis {
        double max = 100, steps = 10;
        int tickLabelMargin = 10;
        boolean visible = true;
        IFormatterTextCallBack formatter;

        public void setAxisMax(double max) {
            this.max = max;
        }

        public void setAxisSteps(double steps) {
            this.steps = steps;
        }

        /** Horizontal gap between the first spoke and its tick labels. */
        public void setTickLabelMargin(int margin) {
            tickLabelMargin = margin;
        }

        public void hide() {
            visible = false;
        }

        public void setLabelFormatter(IFormatterTextCallBack callBack) {
            formatter = callBack;
        }
    }

    /** The legend: each series key in its colour, top left. */
    public static class PlotLegend {
        boolean visible = true;

        public void hide() {
            visible = false;
        }
    }

    private float width, height;
    private float padLeft, padTop, padRight, padBottom;
    private float labelOffset;
    private List<String> categories = new ArrayList<>();
    private List<RadarData> dataSource = new ArrayList<>();
    private final DataAxis dataAxis = new DataAxis();
    private final PlotLegend legend = new PlotLegend();
    private IFormatterDoubleCallBack dotLabelFormatter;
    // Touch selection settings. The app's chart view never forwards touches, so they are kept only.
    private int pointClickRange;
    private boolean showClickedFocus;

    private final Paint webPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint firstLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint otherLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadarChart() {
        webPaint.setStyle(Paint.Style.STROKE);
        webPaint.setStrokeWidth(2);
        webPaint.setColor(Color.argb(150, 200, 200, 200));
        setLabelTextProperties(Color.BLACK, 24, Color.BLACK, 24);
        textPaint.setTextSize(22);
    }

    public void setChartRange(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void setPadding(float left, float top, float right, float bottom) {
        padLeft = left;
        padTop = top;
        padRight = right;
        padBottom = bottom;
    }

    public PlotLegend getPlotLegend() {
        return legend;
    }

    public DataAxis getDataAxis() {
        return dataAxis;
    }

    /** Gap between the outer web and the category labels. */
    public void setlabelOffset(float offset) {
        labelOffset = offset;
    }

    /**
     * Category labels may have several lines ("\n"): the first line is drawn with the first
     * colour and size, the following lines with the second.
     */
    public void setLabelTextProperties(int firstColor, float firstSize, int otherColor, float otherSize) {
        firstLinePaint.setColor(firstColor);
        firstLinePaint.setTextSize(firstSize);
        otherLinePaint.setColor(otherColor);
        otherLinePaint.setTextSize(otherSize);
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public void setDataSource(List<RadarData> dataSource) {
        this.dataSource = dataSource;
    }

    public void extPointClickRange(int range) {
        pointClickRange = range;
    }

    public void showClikedFocus() {
        showClickedFocus = true;
    }

    /** Text drawn beside each data point; without it no point label is drawn. */
    public void setDotLabelFormatter(IFormatterDoubleCallBack callBack) {
        dotLabelFormatter = callBack;
    }

    private double angle(int i, int n) {
        return Math.toRadians(-90 + 360.0 * i / n);
    }

    public void render(Canvas canvas) {
        int n = categories.size();
        if (n == 0) {
            return;
        }
        float cx = (padLeft + width - padRight) / 2, cy = (padTop + height - padBottom) / 2;
        float radius = Math.min(width - padLeft - padRight, height - padTop - padBottom) / 2;
        int rings = (int) Math.round(dataAxis.max / dataAxis.steps);

        // Web: a polygon per step and a spoke per category.
        for (int r = 1; r <= rings; r++) {
            canvas.drawPath(polygon(cx, cy, radius * r / rings, n, null), webPaint);
        }
        for (int i = 0; i < n; i++) {
            canvas.drawLine(cx, cy, (float) (cx + radius * Math.cos(angle(i, n))),
                    (float) (cy + radius * Math.sin(angle(i, n))), webPaint);
        }

        // Tick labels along the first spoke.
        if (dataAxis.visible) {
            textPaint.setColor(webPaint.getColor());
            textPaint.setTextAlign(Paint.Align.LEFT);
            for (int r = 0; r <= rings; r++) {
                String text = String.valueOf(dataAxis.steps * r);
                if (dataAxis.formatter != null) {
                    text = dataAxis.formatter.textFormatter(text);
                }
                canvas.drawText(text, cx + dataAxis.tickLabelMargin, cy - radius * r / rings, textPaint);
            }
        }

        // Data areas.
        for (RadarData d : dataSource) {
            float[] values = new float[n];
            for (int i = 0; i < n && i < d.data.size(); i++) {
                values[i] = (float) (d.data.get(i) / dataAxis.max);
            }
            Path path = polygon(cx, cy, radius, n, values);
            areaPaint.setColor(d.color);
            if (d.areaStyle != XEnum.DataAreaStyle.STROKE) {
                areaPaint.setStyle(Paint.Style.FILL);
                areaPaint.setAlpha(100);
                canvas.drawPath(path, areaPaint);
                areaPaint.setAlpha(255);
            }
            areaPaint.setStyle(Paint.Style.STROKE);
            areaPaint.setStrokeWidth(4);
            if (d.areaStyle != XEnum.DataAreaStyle.FILL) {
                canvas.drawPath(path, areaPaint);
            }
            textPaint.setColor(d.color);
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < n && i < d.data.size(); i++) {
                float x = (float) (cx + radius * values[i] * Math.cos(angle(i, n)));
                float y = (float) (cy + radius * values[i] * Math.sin(angle(i, n)));
                if (d.getPlotLine().dotStyle == XEnum.DotStyle.RING) {
                    areaPaint.setStrokeWidth(3);
                    canvas.drawCircle(x, y, 8, areaPaint);
                }
                if (dotLabelFormatter != null) {
                    canvas.drawText(dotLabelFormatter.doubleFormatter(d.data.get(i)), x, y - 14, textPaint);
                }
            }
        }

        // Category labels outside the web, centred on their spoke's end.
        for (int i = 0; i < n; i++) {
            double a = angle(i, n);
            float x = (float) (cx + (radius + labelOffset) * Math.cos(a));
            float y = (float) (cy + (radius + labelOffset) * Math.sin(a));
            Paint.Align align = Math.abs(Math.cos(a)) < 0.01 ? Paint.Align.CENTER
                    : Math.cos(a) > 0 ? Paint.Align.LEFT : Paint.Align.RIGHT;
            String[] lines = categories.get(i).split("\n");
            float total = 0;
            for (int j = 0; j < lines.length; j++) {
                total += (j == 0 ? firstLinePaint : otherLinePaint).getFontSpacing();
            }
            float top = y - total / 2;
            for (int j = 0; j < lines.length; j++) {
                Paint p = j == 0 ? firstLinePaint : otherLinePaint;
                p.setTextAlign(align);
                canvas.drawText(lines[j], x, top - p.ascent(), p);
                top += p.getFontSpacing();
            }
        }

        if (legend.visible) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            float y = padTop / 2;
            for (RadarData d : dataSource) {
                textPaint.setColor(d.color);
                canvas.drawText(d.key, padLeft, y, textPaint);
                y += textPaint.getFontSpacing();
            }
        }
    }

    /** Polygon through the spokes at radius (times values[i] when values is given). */
    private Path polygon(float cx, float cy, float radius, int n, float[] values) {
        Path path = new Path();
        for (int i = 0; i < n; i++) {
            float r = values == null ? radius : radius * values[i];
            float x = (float) (cx + r * Math.cos(angle(i, n)));
            float y = (float) (cy + r * Math.sin(angle(i, n)));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        return path;
    }
}
