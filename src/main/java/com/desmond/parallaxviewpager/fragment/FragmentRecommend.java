/*
 * Builds one pager page listing recommended products, or a fixed notice layout instead when
 * isSensitive is set. newInstance packs the inputs into the argument Bundle and onCreateView reads
 * them back under the same keys. The page opens with the same spacer sizing as the instruction
 * page and hands its NotifyingScrollView to the inherited scroll wiring. Consecutive products
 * sharing a TypeName form a run that gets one heading, with separators only between items of the
 * same run.
 */
package com.desmond.parallaxviewpager.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.desmond.parallaxviewpager.NotifyingScrollView;
import com.desmond.parallaxviewpager.ScrollViewFragment;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.RecommendProductList;
import prirelin.zhihufu.utils.glide.GlideUtils;

/**
 * 检测项内容——推荐产品
 */
public class FragmentRecommend extends ScrollViewFragment {

    RecommendProductList[] recommendProductLists;

    /**
     * Key strings here must match the reads in onCreateView; the product array is stored as
     * Serializable.
     */
    public static Fragment newInstance(int position, RecommendProductList[] recommendProductLists, boolean isSensitive,
                                       int height, int mingheight) {
        FragmentRecommend f = new FragmentRecommend();
        Bundle b = new Bundle();
        b.putInt("position", position);
        b.putSerializable("model", recommendProductLists);
        b.putBoolean("isSensitive", isSensitive);
        b.putInt("height", height);
        b.putInt("mingheight", mingheight);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPosition = getArguments().getInt("position");
        recommendProductLists = (RecommendProductList[]) getArguments().getSerializable("model");
        boolean isSensitive = getArguments().getBoolean("isSensitive");
        int height = getArguments().getInt("height");
        int mingheight = getArguments().getInt("mingheight");
        View v = inflater.inflate(R.layout.fragment_recommend, container, false);

        //占位高度
        LinearLayout llHeight = (LinearLayout) v.findViewById(R.id.ll_height);
        // Spacer of exactly height pixels inside a container at least mingheight + height tall,
        // e.g. 600 and 1200 give 1800.
        llHeight.setMinimumHeight(mingheight + height);
        View vHeight = v.findViewById(R.id.v_height);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) vHeight.getLayoutParams();
        linearParams.height = height;
        vHeight.setLayoutParams(linearParams);

        mScrollView = (NotifyingScrollView) v.findViewById(R.id.scrollview);
        // mScrollView is set first because the inherited, argument-less listener setup runs right
        // after it.
        setScrollViewOnScrollListener();

        LinearLayout llRecommed = (LinearLayout) v.findViewById(R.id.ll_recommend);
        llRecommed.setVisibility(View.VISIBLE);
        //敏感肤质的时候
        if (isSensitive) {
            View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_recommend_special, null);
            llRecommed.addView(convertView);
        } else if (recommendProductLists != null) {
            int size = recommendProductLists.length;
            for (int i = 0; i < size; i++) {
                View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_recommend_adpter, null);
                TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_recommend_title);
                View vTitle = convertView.findViewById(R.id.v_recommend_title);
                ImageView ivProduct = (ImageView) convertView.findViewById(R.id.iv_recommend_product);
                TextView tvProduct = (TextView) convertView.findViewById(R.id.tv_recommend_product);
                FrameLayout flProduct = (FrameLayout) convertView.findViewById(R.id.fl_recommend_product);
                // Baseline for every row: no heading, separator frame visible; the checks below
                // then change it.
                tvTitle.setVisibility(View.GONE);
                vTitle.setVisibility(View.GONE);
                flProduct.setVisibility(View.VISIBLE);

                RecommendProductList recommendProductList = recommendProductLists[i];
                // A heading appears on the first item and wherever TypeName differs from the item
                // before; types A, A, B show headings on items 0 and 2 only.
                if (i == 0) {
                    tvTitle.setVisibility(View.VISIBLE);
                    vTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(recommendProductList.TypeName);
                } else {
                    if (!recommendProductList.TypeName.equals(recommendProductLists[i - 1].TypeName)) {
                        tvTitle.setVisibility(View.VISIBLE);
                        vTitle.setVisibility(View.VISIBLE);
                        tvTitle.setText(recommendProductList.TypeName);
                    }
                }
                // The separator frame is hidden on the last item and before any change of
                // TypeName, so for A, A, B only item 0 keeps it.
                if (i == (size - 1)) {
                    flProduct.setVisibility(View.GONE);
                } else {
                    if (!recommendProductList.TypeName.equals(recommendProductLists[i + 1].TypeName)) {
                        flProduct.setVisibility(View.GONE);
                    }
                }
                GlideUtils.loadNetUrl(getActivity(), ivProduct, recommendProductList.Photo, -1);
                // Name and Info are joined with no separator between them.
                tvProduct.setText(recommendProductList.Name + recommendProductList.Info);
                llRecommed.addView(convertView);
            }
        }
        return v;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
    }
}
