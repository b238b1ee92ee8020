/*
 * Shows a one-series radar chart on an XCLCharts ChartView. Construction fills the shared labels
 * and chartData lists with six placeholder axes and one series. It then configures the chart with
 * those lists, padding, a hidden data axis topped at 5, and integer label formatters. setData
 * later clears and refills the same lists, reorders and optionally remaps the entries, clamps each
 * value into 1–5, hands the lists back to the chart and calls refreshChart. onSizeChanged keeps
 * the chart's range equal to the view size, and render draws the chart onto the canvas it is
 * given.
 */
package prirelin.zhihufu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.util.Pair;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xclcharts.chart.RadarChart;
import org.xclcharts.chart.RadarData;
import org.xclcharts.common.DensityUtil;
import org.xclcharts.common.IFormatterDoubleCallBack;
import org.xclcharts.common.IFormatterTextCallBack;
import org.xclcharts.renderer.XEnum;
import org.xclcharts.view.ChartView;

public class MRadarChartView extends ChartView {
    private String TAG = MRadarChartView.class.getSimpleName();
    /**
     * One chart instance serves the whole life of the view; both initView and setData configure
     * it.
     */
    private RadarChart chart = new RadarChart();
    /**
     * Passed to the chart by setCategories in chartRender and setData, and cleared and refilled by
     * setData.
     */
    private List<String> labels = new LinkedList<String>();
    /**
     * Holds the single series handed to the chart through setDataSource; setData replaces its
     * contents.
     */
    private List<RadarData> chartData = new LinkedList<RadarData>();
    private Paint mPaintTooltips = new Paint(Paint.ANTI_ALIAS_FLAG);


    public MRadarChartView(Context context) {
        super(context);
        initView();
    }

    public MRadarChartView(Context context,AttributeSet attrs){
        super(context, attrs);
        initView();
    }

    public MRadarChartView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Labels and data must be filled before chartRender, because chartRender hands both lists to
     * the chart.
     */
    private void initView(){
        chartLabels();
        chartDataSet();
        chartRender();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // chartRender sets only the padding, so the plotting range follows the view's pixel size
        // here.
        chart.setChartRange(w,h);
    }

    private void chartRender() {
        try {

            //设定图所占范围
            int[] ltrb = getPieDefaultSpadding();
            // Order is left, top, right, bottom; each side is 60dp converted to pixels.
            chart.setPadding(ltrb[0], ltrb[1], ltrb[2], ltrb[3]);

            // There is only one series, so the legend is hidden.
            chart.getPlotLegend().hide();
            //其他属性
            chart.setlabelOffset(50);
            chart.setLabelTextProperties(Color.WHITE, 40, Color.WHITE, 30);

            //数据源
            chart.setCategories(labels);

            chart.setDataSource(chartData);

            chart.extPointClickRange(50);
            chart.showClikedFocus();

            //坐标系

            chart.getDataAxis().setAxisMax(5);
            // A maximum of 5 with steps of 1 matches the 1–5 range setData clamps values into,
            // though the axis itself is hidden.
            chart.getDataAxis().setAxisSteps(1);
            chart.getDataAxis().setTickLabelMargin(50);
            chart.getDataAxis().hide();


            chart.getDataAxis().setLabelFormatter(new IFormatterTextCallBack() {
                @Override
                public String textFormatter(String value) {

                    // Tick text arrives as a string; it is parsed and reformatted with "#0" to
                    // drop decimals, so "3.0" becomes "3".
                    Double number = Double.parseDouble(value);

                    DecimalFormat df = new DecimalFormat("#0");
                    String label = df.format(number);

                    return (label);
                }
            });


            chart.setDotLabelFormatter(new IFormatterDoubleCallBack() {

                @Override
                public String doubleFormatter(Double value) {
                    // Each point's value is shown without decimals in brackets, for example 4.0
                    // becomes "[4]".
                    DecimalFormat df = new DecimalFormat("#0");
                    String label = "[" + df.format(value)
                            + "]";
                    return (label);
                }

            });



        } catch (Exception e) {}
    }

    /**
     * 数据源
     */
    private void chartDataSet() {


        // Six placeholder values, one for each label added by chartLabels, in the same order.
        LinkedList<Double> dataSeriesA= new LinkedList<Double>();
        dataSeriesA.add(3d);
        dataSeriesA.add(2d);
        dataSeriesA.add(4d);
        dataSeriesA.add(2d);
        dataSeriesA.add(4d);
        dataSeriesA.add(3d);




        // One white series whose area is both filled and stroked, with ring-shaped dots and a
        // solid line.
        RadarData lineData1 = new RadarData("现状", dataSeriesA, Color.WHITE, XEnum.DataAreaStyle.FILL_AND_STROKE);
        lineData1.getPlotLine().setDotStyle(XEnum.DotStyle.RING);
        lineData1.setLineStyle(XEnum.LineStyle.SOLID);


        chartData.add(lineData1);

    }

    /**
     * * 标签
     */
    private void chartLabels() {


        // Six axis names; each "\n" splits a name over two lines.
        labels.add("适中\n水分");
        labels.add("暗沉\n白皙");
        labels.add("较好\n弹性");
        labels.add("粗大\n毛孔");
        labels.add("敏感\n敏感");
        labels.add("适中\n油分");
    }


    /**
     * * 画面表示描画
     */
    public void render(Canvas canvas) {
        try {
            // Draws onto the canvas that the base ChartView passes in.
            chart.render(canvas);

        } catch (Exception e) {
        }
    }

    /**
     * 设定图所占范围(这里主要是设置饼图)
     * </p>
     * 左边、上方、右边、下方
     *
     * @return
     */
    protected int[] getPieDefaultSpadding() {
        // Returns left, top, right and bottom padding in pixels, all set from 60dp.
        int[] ltrb = new int[4];
        ltrb[0] = DensityUtil.dip2px(getContext(), 60); // left
        ltrb[1] = DensityUtil.dip2px(getContext(), 60); // top
        ltrb[2] = DensityUtil.dip2px(getContext(), 60); // right
        ltrb[3] = DensityUtil.dip2px(getContext(), 60); // bottom
        return ltrb;
    }

    /**
     * 设置所有横坐标tick，按逆时针方向排列，超出1~5范围的值显示为5。
     * @param data 列表数据中，第一个参数为名称，第二个为 “表情”tick。
     * @param emotionMode 转换模式。 0:默认，按等级表转换。 1：取5减去原值。 2：不转换。
     */
    public void setData(ArrayList<Pair<String,Double>> data,int emotionMode){

        // Null or empty input is rejected before any list or chart state is changed.
        if(data==null||data.size()<=0)
            throw new IllegalArgumentException("data size cant be empty");

        // Entries are reordered first and then remapped; each remap works on one entry at a time,
        // so this order does not change the values.
        ArrayList<Pair<String,Double>> datas = transToAntiClockWise(data);

        // Mode 1 inverts, mode 2 keeps the values, and any other mode, including 0, uses the level
        // table.
        switch (emotionMode) {
            case 1:
                datas =  transDataInverted(datas);
                break;
            case 2:
                // 不进行转换
                break;
            default :
                datas = transDataByLevel(datas);
        }
        // The chart holds these same lists, so they are emptied before the new entries go in.
        labels.clear();
        chartData.clear();

        LinkedList<Double> dataSeriesA= new LinkedList<Double>();
        int len = datas.size();
        for(int i=0;i<len;i++){
            Pair<String,Double> item = datas.get(i);
            labels.add(item.first);
            double tick = item.second;
            // Values outside 1–5 plot as 5, for example 0 or 7; an input of 5 in mode 1 becomes 0
            // and so is raised back to 5.
            if(tick>5||tick<1)
                tick = 5;
            dataSeriesA.add(tick);
        }

        RadarData lineData1 = new RadarData("~", dataSeriesA, Color.WHITE, XEnum.DataAreaStyle.FILL_AND_STROKE);
        lineData1.getPlotLine().setDotStyle(XEnum.DotStyle.RING);
        lineData1.setLineStyle(XEnum.LineStyle.SOLID);
        chartData.add(lineData1);

        // The refilled lists are passed to the chart again, and refreshChart then redraws it.
        chart.setCategories(labels);

        chart.setDataSource(chartData);

        refreshChart();
    }

    /**
     * 将每个值转换为 5 减去原值。
     * @param data 列表数据中，第一个参数为名称，第二个为 “表情”tick。
     */
    private ArrayList<Pair<String,Double>> transDataInverted( ArrayList<Pair<String,Double>> data){
        ArrayList<Pair<String,Double>> pairs = new ArrayList<>();
        for (Pair<String,Double> pair :data) {
            // Each value becomes 5 minus itself, for example 1 becomes 4 and 4 becomes 1.
            Pair<String,Double> newpair = new Pair<>(pair.first,5-pair.second);
            pairs.add(newpair);
        }
        return pairs;
    }

    /**
     * 按等级表将每个值（0~4）转换为对应的横坐标。
     * @param data 列表数据中，第一个参数为名称，第二个为 “表情”tick。
     */
    private ArrayList<Pair<String,Double>> transDataByLevel( ArrayList<Pair<String,Double>> data){

        // The truncated value picks a table entry and 1 is added: 0→2, 1→4, 2→5, 3→3, 4→1, and 2.7
        // truncates to 2, giving 5. Values outside 0–4 after truncation raise
        // ArrayIndexOutOfBoundsException.
        int[] level = {1,3,4,2,0};
        ArrayList<Pair<String,Double>> pairs = new ArrayList<>();
        for (Pair<String,Double> pair :data) {
            double tick = level[pair.second.intValue()]+1;
            Pair<String,Double> newpair = new Pair<>(pair.first,tick);
            pairs.add(newpair);
        }
        return pairs;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without calling super leaves every touch unconsumed and skips
        // ChartView's own touch handling.
        return false;
    }


    /**
     * 转为逆时针饼状数据
     * @param data
     * @return
     */
    private ArrayList<Pair<String,Double>> transToAntiClockWise( ArrayList<Pair<String,Double>> data){
        // The first entry stays in place and the rest are reversed, so [A,B,C,D] becomes [A,D,C,B]
        // and the axes run the other way round from the same start.
        int size = data.size();
        ArrayList<Pair<String,Double>> pairs = new ArrayList<>(size);

        for (int i = 0; i <size ; i++) {
            if(i==0){
                pairs.add(data.get(i));
            }else {
                pairs.add(data.get(size - i));
            }
        }
        return pairs;
    }

}
