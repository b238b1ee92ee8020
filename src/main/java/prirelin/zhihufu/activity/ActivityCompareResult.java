/*
 * Shows two records from the intent's "serialmodel" extra side by side. onCreate checks the pair
 * and leaves if it does not fit. findView then puts the entry with Type 1 on the left, builds the
 * before and after photo models for ActivityView, and inflates one row per level entry. Each row's
 * arrow comes from the right level minus the left level, after dimension-2 levels are folded. Back
 * navigation finishes this screen and starts ActivityCompare again.
 */
package prirelin.zhihufu.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.MyCompare;
import prirelin.zhihufu.bean.ViewPhotoModel;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.utils.glide.GlideUtils;

public class ActivityCompareResult extends BaseActivity {

    /**
     * The pair as received. Which one is left or right is decided only in findView.
     */
    ArrayList<MyCompare> myCompares;
    /**
     * Filled once in findView, before-care entry first, then handed whole to ActivityView.
     */
    ArrayList<ViewPhotoModel> viewPhotoModels = new ArrayList<>();

    /**
     * Set in findView to the first entry when its Type is 1, otherwise to the second, whatever the
     * second's Type is.
     */
    MyCompare myCpmpareLeft;
    MyCompare myCpmpareRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_compare_result);
        myCompares = (ArrayList<MyCompare>) getIntent().getSerializableExtra("serialmodel");

        // Needs exactly two entries, the first with a non-empty LevelInfos and the second with one
        // of the same length. Otherwise it leaves through onBackPressed, which reopens
        // ActivityCompare.
        if (myCompares.size() != 2 || myCompares.get(0).LevelInfos == null || myCompares.get(0).LevelInfos.length == 0
                || myCompares.get(1).LevelInfos == null || myCompares.get(1).LevelInfos.length != myCompares.get(0).LevelInfos.length) {
            onBackPressed();
        } else {
            // setStatusBarColor exists only from API 21, so older devices keep their default bar
            // color.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(Color.parseColor("#006ad7"));

            this.TitleBarBack(-1);

            findView();
        }
    }

    private void findView() {
        // The list is read when the click happens. findView fills it before returning, so the
        // viewer always gets both entries.
        this.findViewById(R.id.tv_compare_result_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayMap<String, Object> arrayMap = new ArrayMap<>();
                arrayMap.put("serialmodel", viewPhotoModels);
                jumpActivity(ActivityView.class, arrayMap);
            }
        });

        // Example: Types (2, 1) put the second entry on the left, and so do Types (2, 2).
        if (myCompares.get(0).Type == 1) {
            myCpmpareLeft = myCompares.get(0);
            myCpmpareRight = myCompares.get(1);
        } else {
            myCpmpareLeft = myCompares.get(1);
            myCpmpareRight = myCompares.get(0);
        }

        ViewPhotoModel beforeCare = new ViewPhotoModel();
        beforeCare.Name = IdToString(R.string.护理前);
        beforeCare.Photo_rgb = myCpmpareLeft.photo_rgb;
        beforeCare.Photo_pl = myCpmpareLeft.photo_pl;
        viewPhotoModels.add(beforeCare);

        ViewPhotoModel afterCare = new ViewPhotoModel();
        afterCare.Name = IdToString(R.string.护理后);
        afterCare.Photo_rgb = myCpmpareRight.photo_rgb;
        afterCare.Photo_pl = myCpmpareRight.photo_pl;
        viewPhotoModels.add(afterCare);

        // The row count comes from the left entry. The right entry's LevelInfos, checked in
        // onCreate to be as long, is read at the same index.
        int size = myCpmpareLeft.LevelInfos.length;
        LinearLayout llAdd = (LinearLayout) findViewById(R.id.ll_compare_result_add);
        for (int i = 0; i < size; i++) {
            // Each index gets a fresh row view added to llAdd. Rows are not recycled.
            View convertView = LayoutInflater.from(this).inflate(R.layout.adapter_compare_result, null);
            LinearLayout llBg = (LinearLayout) convertView.findViewById(R.id.ll_compare_result);
            TextView tvLeftType = (TextView) convertView.findViewById(R.id.tv_compare_type_left);
            TextView tvLeftResult = (TextView) convertView.findViewById(R.id.tv_compare_result_left);
            TextView tvRightType = (TextView) convertView.findViewById(R.id.tv_compare_type_right);
            TextView tvRightResult = (TextView) convertView.findViewById(R.id.tv_compare_result_right);
            ImageView ivRight = (ImageView) convertView.findViewById(R.id.iv_compare_result_right);

            // Rows alternate background: even indexes use c_f9f9f9, odd ones c_ffffff.
            if (i % 2 == 0) {
                llBg.setBackgroundColor(getResources().getColor(R.color.c_f9f9f9));
            } else {
                llBg.setBackgroundColor(getResources().getColor(R.color.c_ffffff));
            }

            // For dimension 2, levels are folded around the middle level 2 so that
            // the result measures the distance from it
            if (myCpmpareLeft.LevelInfos[i].Dimension == 2) {
                // Mapping 0→2, 1→1, 2→0, 3→1, 4→2. Any level outside 0..4 is kept unchanged.
                int level = myCpmpareLeft.LevelInfos[i].Level;
                switch (level) {
                    case 0:
                        level = 2;
                        break;
                    case 1:
                        level = 1;
                        break;
                    case 2:
                        level = 0;
                        break;
                    case 3:
                        level = 1;
                        break;
                    case 4:
                        level = 2;
                        break;
                    default:
                        break;
                }
                // Writes the folded value back into the record itself, so the LevelInfos objects
                // received from the intent now hold folded levels.
                myCpmpareLeft.LevelInfos[i].Level = level;
            }

            // Folded independently of the left side, so a row may fold one side only if the
            // Dimensions differ.
            if (myCpmpareRight.LevelInfos[i].Dimension == 2) {
                int level = myCpmpareRight.LevelInfos[i].Level;
                switch (level) {
                    case 0:
                        level = 2;
                        break;
                    case 1:
                        level = 1;
                        break;
                    case 2:
                        level = 0;
                        break;
                    case 3:
                        level = 1;
                        break;
                    case 4:
                        level = 2;
                        break;
                    default:
                        break;
                }
                myCpmpareRight.LevelInfos[i].Level = level;
            }

            tvLeftType.setText(myCpmpareLeft.LevelInfos[i].DimensionDesc);
            tvLeftResult.setText(myCpmpareLeft.LevelInfos[i].LevelAbout);
            tvRightType.setText(myCpmpareRight.LevelInfos[i].DimensionDesc);
            tvRightResult.setText(myCpmpareRight.LevelInfos[i].LevelAbout);

            // Shown by default; the final else hides it.
            ivRight.setVisibility(View.VISIBLE);
            // Example: right 3, left 1 gives 2, which loads down_more. Right 0, left 1 gives -1,
            // which loads up. For dimension 2, left raw 0 (folded 2) and right raw 2 (folded 0)
            // give -2, which loads up_more.
            int difference = myCpmpareRight.LevelInfos[i].Level - myCpmpareLeft.LevelInfos[i].Level;
            if (difference >= 2) {
                GlideUtils.loadReSource(this, ivRight, R.mipmap.compare_result_down_more);
            } else if (difference == 1) {
                GlideUtils.loadReSource(this, ivRight, R.mipmap.compare_result_down);
            } else if (difference == -1) {
                GlideUtils.loadReSource(this, ivRight, R.mipmap.compare_result_up);
            } else if (difference <= -2) {
                GlideUtils.loadReSource(this, ivRight, R.mipmap.compare_result_up_more);
            } else {
                ivRight.setVisibility(View.GONE);
            }

            llAdd.addView(convertView);
        }
    }

    @Override
    public void onBackPressed() {
        // Used both for the back key and for rejected input in onCreate. Instead of returning to
        // the caller, it finishes and opens ActivityCompare with a slide-back transition.
        finish();
        startActivity(new Intent(this, ActivityCompare.class));
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out);
    }
}
