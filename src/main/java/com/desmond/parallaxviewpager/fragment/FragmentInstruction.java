/*
 * Builds one pager page of skin-test results: an optional free-text result, one row per overall
 * indicator and, only when type is 1, per-position detail tables grouped by indicator. newInstance
 * packs every input into the fragment's argument Bundle, and onCreateView reads each back under
 * the same key, so the two methods must change together. The page starts with a spacer sized from
 * height and mingheight, then passes its NotifyingScrollView to the inherited ScrollViewFragment
 * scroll wiring. The detail section first groups readings in an ArrayMap by description, then
 * builds one view per group, sorts those views by Dimension and only then adds them to the layout.
 */
package com.desmond.parallaxviewpager.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.desmond.parallaxviewpager.NotifyingScrollView;
import com.desmond.parallaxviewpager.ScrollViewFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.DistinguishDataList;
import prirelin.zhihufu.bean.DistinguishResultList;
import prirelin.zhihufu.utils.ScreenUtils;
import prirelin.zhihufu.utils.StringUtils;
import prirelin.zhihufu.utils.glide.GlideUtils;

/**
 * 检测项内容——使用说明
 */
public class FragmentInstruction extends ScrollViewFragment {

    /**
     * Filled from the arguments in onCreateView; a null or empty array skips the section that uses
     * it.
     */
    DistinguishResultList[] distinguishResultLists;
    DistinguishDataList[] distinguishDataLists;

    /**
     * Inputs go into the argument Bundle, which Android keeps when it recreates the fragment; the
     * key strings here must match the reads in onCreateView, and the two arrays are stored as
     * Serializable.
     */
    public static Fragment newInstance(int position, String Detection,
                                       DistinguishResultList[] distinguishResultLists,
                                       DistinguishDataList[] distinguishDataLists, int type,
                                       int height, int mingheight) {
        FragmentInstruction f = new FragmentInstruction();
        Bundle b = new Bundle();
        b.putInt("position", position);
        b.putString("Detection", Detection);
        b.putSerializable("model1", distinguishResultLists);
        b.putSerializable("model2", distinguishDataLists);
        b.putInt("type", type);
        b.putInt("height", height);
        b.putInt("mingheight", mingheight);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the page index in the inherited mPosition field before anything else is built.
        mPosition = getArguments().getInt("position");
        String Detection = getArguments().getString("Detection");
        distinguishResultLists = (DistinguishResultList[]) getArguments().getSerializable("model1");
        distinguishDataLists = (DistinguishDataList[]) getArguments().getSerializable("model2");
        int type = getArguments().getInt("type");
        int height = getArguments().getInt("height");
        int mingheight = getArguments().getInt("mingheight");
        View v = inflater.inflate(R.layout.fragment_instruction, container, false);

        //占位高度
        LinearLayout llHeight = (LinearLayout) v.findViewById(R.id.ll_height);
        // The spacer view takes exactly height pixels at the top, and its container is at least
        // mingheight + height tall, so the content below is never shorter than the spacer plus
        // mingheight; for example height 600 and mingheight 1200 give a minimum of 1800.
        llHeight.setMinimumHeight(mingheight + height);
        View vHeight = v.findViewById(R.id.v_height);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) vHeight.getLayoutParams();
        linearParams.height = height;
        vHeight.setLayoutParams(linearParams);

        // mScrollView is assigned first because the inherited listener setup on the next line
        // takes no argument and is called right after it.
        mScrollView = (NotifyingScrollView) v.findViewById(R.id.scrollview);
        setScrollViewOnScrollListener();

        //测试结果
        LinearLayout llInstructionResult = (LinearLayout) v.findViewById(R.id.ll_instruction_result);
        // Hidden by default so a missing result leaves no empty block; StringUtils.StringNotNull
        // decides whether it comes back.
        llInstructionResult.setVisibility(View.GONE);
        if (StringUtils.StringNotNull(Detection)) {
            llInstructionResult.setVisibility(View.VISIBLE);
            TextView tvInstructionResult = (TextView) v.findViewById(R.id.tv_instruction_result);
            tvInstructionResult.setText(Detection);
        }
        //指标
        if (distinguishResultLists != null && distinguishResultLists.length > 0) {
            LinearLayout llZb = (LinearLayout) v.findViewById(R.id.ll_instruction_zibiao);
            llZb.setVisibility(View.VISIBLE);
            int size = distinguishResultLists.length;
            // Each indicator row is inflated on its own with no parent and appended to llZb in
            // array order.
            for (int i = 0; i < size; i++) {
                View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_instruction_adpter_zb, null);
                ImageView iv = (ImageView) convertView.findViewById(R.id.iv_instruction_zibiao);
                TextView tvType = (TextView) convertView.findViewById(R.id.tv_instruction_zibiao_type);
                TextView tvResult = (TextView) convertView.findViewById(R.id.tv_instruction_zibiao_result);
                TextView tvDesc = (TextView) convertView.findViewById(R.id.tv_instruction_zibiao_desc);
                View vLine = (View) convertView.findViewById(R.id.v_instruction_zibiao);

                DistinguishResultList distinguishResultList = distinguishResultLists[i];

                //后台返回云端的风险程度，风险程度类型，1：水份，2：油分，3：敏感，4:毛孔，5:美白，6:弹性
                switch (distinguishResultList.Dimension) {
                    case 1:
                        GlideUtils.loadReSource(getActivity(), iv, R.mipmap.test_result_water);
                        break;
                    case 2:
                        GlideUtils.loadReSource(getActivity(), iv, R.mipmap.test_result_oil);
                        break;
                    case 3:
                        GlideUtils.loadReSource(getActivity(), iv, R.mipmap.test_result_minggan);
                        break;
                    case 4:
                        GlideUtils.loadReSource(getActivity(), iv, R.mipmap.test_result_maokong);
                        break;
                    case 5:
                        GlideUtils.loadReSource(getActivity(), iv, R.mipmap.test_result_white);
                        break;
                    case 6:
                        GlideUtils.loadReSource(getActivity(), iv, R.mipmap.test_result_tanxing);
                        break;
                }

                tvType.setText(distinguishResultList.DimensionDesc);
                tvResult.setText(distinguishResultList.LevelAbout);
                tvDesc.setText(distinguishResultList.Remark);
                // The divider under a row is hidden only for the last row, so n rows show n - 1
                // dividers.
                if (i == (size - 1)) {
                    vLine.setVisibility(View.GONE);
                } else {
                    vLine.setVisibility(View.VISIBLE);
                }
                llZb.addView(convertView);
            }
        }
        //具体检测项
        if (type == 1 && distinguishDataLists != null && distinguishDataLists.length > 0) {
            LinearLayout llDetail = (LinearLayout) v.findViewById(R.id.ll_instruction_detail);
            llDetail.setVisibility(View.VISIBLE);
            int size = distinguishDataLists.length;
            // Keys are DimensionDesc strings; each value lists one cell per test position, holding
            // that position's label and level for that indicator.
            ArrayMap<String, ArrayList<ResultDetail>> groups = new ArrayMap<>();
            for (int i = 0; i < size; i++) {
                DistinguishDataList distinguishDataList = distinguishDataLists[i];
                // The six readings below all follow the same steps: create the list the first time
                // a description appears, then append a cell keyed by this entry's Position; for
                // example entries at two positions that both carry Water and Oil give two groups
                // with two cells each.
                if (distinguishDataList.Water != null) {
                    if (groups.get(distinguishDataList.Water.DimensionDesc) == null) {
                        groups.put(distinguishDataList.Water.DimensionDesc, new ArrayList<ResultDetail>());
                    }
                    ResultDetail resultDetail = new ResultDetail();
                    resultDetail.Dimension = distinguishDataList.Water.Dimension;
                    resultDetail.key = distinguishDataList.Position;
                    resultDetail.value = distinguishDataList.Water.LevelAbout;
                    groups.get(distinguishDataList.Water.DimensionDesc).add(resultDetail);
                }
                if (distinguishDataList.Oil != null) {
                    if (groups.get(distinguishDataList.Oil.DimensionDesc) == null) {
                        groups.put(distinguishDataList.Oil.DimensionDesc, new ArrayList<ResultDetail>());
                    }
                    ResultDetail resultDetail = new ResultDetail();
                    resultDetail.Dimension = distinguishDataList.Oil.Dimension;
                    resultDetail.key = distinguishDataList.Position;
                    resultDetail.value = distinguishDataList.Oil.LevelAbout;
                    groups.get(distinguishDataList.Oil.DimensionDesc).add(resultDetail);
                }
                if (distinguishDataList.Sensitive != null) {
                    if (groups.get(distinguishDataList.Sensitive.DimensionDesc) == null) {
                        groups.put(distinguishDataList.Sensitive.DimensionDesc, new ArrayList<ResultDetail>());
                    }
                    ResultDetail resultDetail = new ResultDetail();
                    resultDetail.Dimension = distinguishDataList.Sensitive.Dimension;
                    resultDetail.key = distinguishDataList.Position;
                    resultDetail.value = distinguishDataList.Sensitive.LevelAbout;
                    groups.get(distinguishDataList.Sensitive.DimensionDesc).add(resultDetail);
                }
                if (distinguishDataList.Pore != null) {
                    if (groups.get(distinguishDataList.Pore.DimensionDesc) == null) {
                        groups.put(distinguishDataList.Pore.DimensionDesc, new ArrayList<ResultDetail>());
                    }
                    ResultDetail resultDetail = new ResultDetail();
                    resultDetail.Dimension = distinguishDataList.Pore.Dimension;
                    resultDetail.key = distinguishDataList.Position;
                    resultDetail.value = distinguishDataList.Pore.LevelAbout;
                    groups.get(distinguishDataList.Pore.DimensionDesc).add(resultDetail);
                }
                if (distinguishDataList.Elastic != null) {
                    if (groups.get(distinguishDataList.Elastic.DimensionDesc) == null) {
                        groups.put(distinguishDataList.Elastic.DimensionDesc, new ArrayList<ResultDetail>());
                    }
                    ResultDetail resultDetail = new ResultDetail();
                    resultDetail.Dimension = distinguishDataList.Elastic.Dimension;
                    resultDetail.key = distinguishDataList.Position;
                    resultDetail.value = distinguishDataList.Elastic.LevelAbout;
                    groups.get(distinguishDataList.Elastic.DimensionDesc).add(resultDetail);
                }
                if (distinguishDataList.White != null) {
                    if (groups.get(distinguishDataList.White.DimensionDesc) == null) {
                        groups.put(distinguishDataList.White.DimensionDesc, new ArrayList<ResultDetail>());
                    }
                    ResultDetail resultDetail = new ResultDetail();
                    resultDetail.Dimension = distinguishDataList.White.Dimension;
                    resultDetail.key = distinguishDataList.Position;
                    resultDetail.value = distinguishDataList.White.LevelAbout;
                    groups.get(distinguishDataList.White.DimensionDesc).add(resultDetail);
                }
            }
            if (groups != null) {
                int groupCount = groups.size();
                ArrayList<DimensionViews> groupViews = new ArrayList<>();
                // ArrayMap index order follows the keys' hash codes, not the order they were
                // added, which is why group views are collected first and sorted before display.
                for (int i = 0; i < groupCount; i++) {
                    String dimensionDesc = groups.keyAt(i);
                    ArrayList<ResultDetail> resultDetails = groups.valueAt(i);
                    if (resultDetails != null) {
                        // One block per group: a heading with the description and a horizontal row
                        // of cells beneath it.
                        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_instruction_adpter_detail, null);
                        TextView tvType = (TextView) convertView.findViewById(R.id.tv_instruction_detail_type);
                        LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.ll_instruction_detail);
                        tvType.setText(dimensionDesc);
                        DimensionViews dimensionViews = new DimensionViews();
                        // Cells stay in the order their entries appeared in distinguishDataLists.
                        for (int j = 0; j < resultDetails.size(); j++) {
                            View cellView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_instruction_adpter_detail_cell, null);
                            TextView tvCellType = (TextView) cellView.findViewById(R.id.tv_instruction_detail_cell_type);
                            TextView tvCellResult = (TextView) cellView.findViewById(R.id.tv_instruction_detail_cell_reult);
                            tvCellType.setText(resultDetails.get(j).key);
                            tvCellResult.setText(resultDetails.get(j).value);
                            // Overwritten on every cell, so the group keeps the Dimension of its
                            // last cell as its sort key.
                            dimensionViews.Dimension = resultDetails.get(j).Dimension;
                            // The cell is inflated without a parent, so its size is set here: the
                            // screen width is split evenly across the group's cells, e.g. 1080 px
                            // over 3 cells gives 360 px each, and the division cannot be by zero
                            // because every group holds at least one cell.
                            linearLayout.addView(cellView, new LinearLayout.LayoutParams(ScreenUtils.getWidth(getActivity()) / resultDetails.size(), LinearLayout.LayoutParams.MATCH_PARENT));
                        }
                        dimensionViews.view = convertView;
                        groupViews.add(dimensionViews);
                    }
                }
                // Orders the group blocks by ascending Dimension before any is added to llDetail.
                Collections.sort(groupViews, new MyComparator());
                for (int i = 0; i < groupViews.size(); i++) {
                    llDetail.addView(groupViews.get(i).view);
                }
            }
        }
        return v;
    }

    /**
     * Pairs a finished group view with the Dimension used to sort it.
     */
    public class DimensionViews {
        public int Dimension;
        public View view;
    }

    /**
     * Returns -1 when the first Dimension is smaller and 1 otherwise, which gives ascending order.
     */
    class MyComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            DimensionViews first = (DimensionViews) o1;
            DimensionViews second = (DimensionViews) o2;
            return (first.Dimension < second.Dimension) ? -1 : 1;
        }
    }

    /**
     * One detail cell: key is the entry's Position shown as the label, value is its LevelAbout,
     * and Dimension feeds the group's sort key.
     */
    public class ResultDetail {
        public int Dimension;
        public String key;
        public String value;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
    }
}
