/*
 * Displays a face-analysis result passed in the intent as "serialmodel". It builds a radar chart
 * from the result levels, opens per-region photo pairs in a viewer, and hosts a two-page pager
 * with an instruction fragment and a recommendation fragment under a header that slides with
 * scrolling. Opened with "isTest", it shows a save button: with "isFromUserIndex" it posts the
 * result for the passed user, otherwise it lets the user create a customer or pick an existing
 * one. Header sizes are measured in a runnable posted to the header, and that same runnable builds
 * the pager, so touch stays locked until the pager exists. Events C2 to C5 are each reported both
 * to StatService and through HttpPostEvent with the pair c=1.
 */
package prirelin.zhihufu.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.desmond.parallaxviewpager.ParallaxFragmentPagerAdapter;
import com.desmond.parallaxviewpager.ParallaxViewPagerBaseActivity;
import com.desmond.parallaxviewpager.SlidingTabLayout;
import com.desmond.parallaxviewpager.fragment.FragmentInstruction;
import com.desmond.parallaxviewpager.fragment.FragmentRecommend;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.MyDistinguishTestResult;
import prirelin.zhihufu.bean.UserList;
import prirelin.zhihufu.bean.ViewPhotoModel;
import prirelin.zhihufu.common.HttpAddress;
import prirelin.zhihufu.eventbus.BaseEventActivityUserIndex;
import prirelin.zhihufu.http.HttpUtils;
import prirelin.zhihufu.http.XFProgressDialog;
import prirelin.zhihufu.http.bean.ESHandler;
import prirelin.zhihufu.http.bean.HttpResult;
import prirelin.zhihufu.http.post.HttpPostEvent;
import prirelin.zhihufu.utils.ScreenUtils;
import prirelin.zhihufu.utils.StringUtils;
import prirelin.zhihufu.view.ChooseList;
import prirelin.zhihufu.view.MRadarChartView;
import prirelin.zhihufu.view.ScrollViewPager;
import prirelin.zhihufu.view.XFPrompt;

public class ActivityTestResult extends ParallaxViewPagerBaseActivity {
    private SlidingTabLayout mNavigBar;
    /**
     * 1 selects the full-face title and photo grouping, 2 the single-point ones; read from the
     * "type" extra with default 1.
     */
    int type;
    /**
     * Measured header height in pixels, set in initValues and handed to both fragments, so it must
     * be set before getItem runs.
     */
    int headHeight = 0;
    /**
     * Parent view height minus the 45dp tab strip, passed to both fragments alongside headHeight.
     */
    int MinHeight = 0;
    MyDistinguishTestResult myDistinguishTestResult;
    MRadarChartView mRadarChartView;
    XFProgressDialog xfProgressDialog;
    /**
     * Parallel lists for ChooseList: names[i] is the label shown and tags[i] is the Integer the
     * click handler switches on.
     */
    ArrayList<String> names = new ArrayList<>();
    ArrayList<Object> tags = new ArrayList<>();
    ChooseList chooseList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Slides in from the bottom; every exit path uses the matching slide_back_bottom pair.
        overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_bottom_out);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_result);

        // Event C2 is reported to both analytics paths with the same map; C3, C4 and C5 follow
        // this pattern.
        StatService.trackCustomEvent(this, "C2");
        HashMap<String, String> map = new HashMap<>();
        map.put("c", "1");
        HttpPostEvent.setPost(this, "C2", map);

        // Base-class touch lock, cleared only at the end of the runnable posted in findView once
        // the adapter is attached.
        isLockedTouch = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#075fe7"));
        }
        // Any type other than 1 or 2 leaves the title unset but still reaches the photo code,
        // which then adds no photos.
        type = getIntent().getIntExtra("type", 1);
        // Required: findView reads its fields directly, so a missing extra ends in a
        // NullPointerException there.
        myDistinguishTestResult = (MyDistinguishTestResult) getIntent().getSerializableExtra("serialmodel");
        if (type == 1) {
            this.TitleBarText(IdToString(R.string.全脸分析));
        } else if (type == 2) {
            this.TitleBarText(IdToString(R.string.单点分析));
        }

        findViewById(R.id.iv_test_result_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The save button stays hidden unless "isTest" is true; onBackPressed checks the same flag
        // to decide whether to ask first.
        if (getIntent().getBooleanExtra("isTest", false)) {
            TextView tvSave = (TextView) findViewById(R.id.tv_test_result_save);
            tvSave.setVisibility(View.VISIBLE);
            tvSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a known user the result is saved at once; otherwise the user chooses
                    // between a new and an existing customer.
                    if (getIntent().getBooleanExtra("isFromUserIndex", false)) {
                        UserList userList = (UserList) getIntent().getSerializableExtra("serialmodeluser");
                        Save(userList);
                    } else {
                        initSave();
                    }
                }
            });
        }
        findView();

    }

    private void initSave() {
        // Clearing first stops repeated taps from adding the two options again.
        names.clear();
        tags.clear();
        names.add(IdToString(R.string.创建新客户));
        tags.add(0);
        names.add(IdToString(R.string.保存至现有客户));
        tags.add(1);
        chooseList = new ChooseList(this);
        chooseList.addButton(names, tags, true);
        chooseList.show();
        chooseList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseList.close();
                // Tags were added as Integer 0 and 1, so the cast matches; only the
                // create-customer path passes type along.
                switch ((Integer) v.getTag()) {
                    case 0:
                        ArrayMap<String, Object> paramsx = new ArrayMap<>();
                        paramsx.put("DistinguishId", getIntent().getStringExtra("DistinguishId"));
                        paramsx.put("Gender", getIntent().getIntExtra("Gender", 1));
                        paramsx.put("Age", getIntent().getIntExtra("Age", 1900));
                        paramsx.put("type", type);
                        jumpActivity(ActivityCreateUser.class, paramsx);
                        break;
                    case 1:
                        ArrayMap<String, Object> params = new ArrayMap<>();
                        params.put("DistinguishId", getIntent().getStringExtra("DistinguishId"));
                        params.put("Gender", getIntent().getIntExtra("Gender", 1));
                        params.put("Age", getIntent().getIntExtra("Age", 1900));
                        jumpActivity(ActivitySaveToUser.class, params);
                        break;
                }
            }
        });
    }

    /**
     * Runs only when no progress dialog is showing, so a second tap during a request sends
     * nothing. The dialog cannot be cancelled and is also handed to HttpUtils. On success the user
     * is saved locally with the current time, a BaseEventActivityUserIndex with code 2 is posted
     * and the screen closes; on failure only the server message is shown and the screen stays.
     */
    private void Save(final UserList userList) {
        if (xfProgressDialog == null || (!xfProgressDialog.isShowing())) {
            xfProgressDialog = new XFProgressDialog(this);
            xfProgressDialog.setCancelable(false);
            xfProgressDialog.show();
            ArrayMap<String, Object> params = new ArrayMap<>();
            params.put("DistinguishId", getIntent().getStringExtra("DistinguishId"));
            params.put("UserCode", userList.UserCode);
            params.put("Age", userList.Age);
            params.put("Sex", userList.Sex);
            new HttpUtils<>(this, HttpAddress.A_保存检测结果, params,
                    Object.class, new ESHandler<Object>() {
                @Override
                public void handleMessage(HttpResult<Object> result) {
                    super.handleMessage(result);
                    // Dismissed before reading the result so the dialog closes on both success and
                    // failure.
                    if (xfProgressDialog != null && xfProgressDialog.isShowing()) {
                        xfProgressDialog.dismiss();
                    }
                    if (result.Success) {
                        ToastShow(result.Message);
                        //保存检测结果成功,更新本地
                        userList.save(ActivityTestResult.this, System.currentTimeMillis());
                        new BaseEventActivityUserIndex(null, 2).post();
                        finish();
                        overridePendingTransition(R.anim.slide_back_bottom_in, R.anim.slide_back_bottom_out);
                    } else {
                        ToastShow(result.Message);
                    }
                }
            }, xfProgressDialog).Start();
        }
    }

    /**
     * Binds views, builds the chart, defers sizing and pager setup until after layout, and wires
     * the photo viewer button.
     */
    private void findView() {
        mHeader = findViewById(R.id.header);
        mViewPager = (ScrollViewPager) findViewById(R.id.view_pager);
        // The pager is locked, so pages change through the tab strip bound in setupAdapter.
        mViewPager.setLocked(true);
        mNavigBar = (SlidingTabLayout) findViewById(R.id.navig_tab);
        mRadarChartView = (MRadarChartView) findViewById(R.id.mcv_test_result);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mRadarChartView.getLayoutParams();
        // The chart's height is set equal to the screen width in pixels.
        params.height = ScreenUtils.getWidth(this);
        mRadarChartView.setLayoutParams(params);
        mRadarChartView.setVisibility(View.GONE);
        // The chart stays GONE when the result list is null or empty.
        if (myDistinguishTestResult.DistinguishResultList != null && myDistinguishTestResult.DistinguishResultList.length > 0) {
            mRadarChartView.setVisibility(View.VISIBLE);
            int count = myDistinguishTestResult.DistinguishResultList.length;
            ArrayList<Pair<String, Double>> list = new ArrayList<>();
            int rank;
            for (int i = 0; i < count; i++) {
                rank = myDistinguishTestResult.DistinguishResultList[i].Level;
                // Dimension 2 levels are remapped to the chart's order
                if (myDistinguishTestResult.DistinguishResultList[i].Dimension == 2) {
                    switch (rank) {
                        case 0:
                            rank = 3;
                            break;
                        case 1:
                            rank = 1;
                            break;
                        case 2:
                            rank = 0;
                            break;
                        case 3:
                            rank = 2;
                            break;
                        case 4:
                            rank = 4;
                            break;
                    }
                }

                // Each axis label is LevelAbout, a newline, then DimensionDesc, with the rank as
                // its value.
                list.add(new Pair<String, Double>(myDistinguishTestResult.DistinguishResultList[i].LevelAbout + "\n"
                        + myDistinguishTestResult.DistinguishResultList[i].DimensionDesc, (double) rank));
            }
            mRadarChartView.setData(list, 1);
        }
        mRadarChartView.setClickable(false);
        // Posting defers the work until after layout so getHeight returns real sizes; initValues
        // must run before setupAdapter because the fragments receive headHeight and MinHeight.
        mHeader.post(new Runnable() {
            @Override
            public void run() {
                initInfo();
                initValues();
                setupAdapter();
                isLockedTouch = false;
            }
        });
        findViewById(R.id.tv_test_result_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                StatService.trackCustomEvent(ActivityTestResult.this, "C3");
                HashMap<String, String> map = new HashMap<>();
                map.put("c", "1");
                HttpPostEvent.setPost(ActivityTestResult.this, "C3", map);
                // With no photos the click does nothing beyond recording C3.
                if (myDistinguishTestResult.DistinguishPhotoList != null && myDistinguishTestResult.DistinguishPhotoList.length > 0) {
                    ArrayList<ViewPhotoModel> list = new ArrayList<>();
                    ViewPhotoModel region1 = new ViewPhotoModel();
                    ViewPhotoModel region2 = new ViewPhotoModel();
                    ViewPhotoModel region3 = new ViewPhotoModel();
                    ViewPhotoModel region4 = new ViewPhotoModel();
                    ViewPhotoModel region5 = new ViewPhotoModel();
                    int region1Count = 0;
                    int region2Count = 0;
                    int region3Count = 0;
                    int region4Count = 0;
                    int region5Count = 0;
                    // Names are lowercased, so matching ignores case. A photo whose name contains
                    // "rgb" fills Photo_rgb and any other fills Photo_pl; each matching photo
                    // raises the region's count, and the Name is set when the count reaches
                    // exactly 2. For example "Forehead_RGB" and "forehead_pl" give region1 count 2
                    // and its name.
                    for (int i = 0; i < myDistinguishTestResult.DistinguishPhotoList.length; i++) {
                        String name = myDistinguishTestResult.DistinguishPhotoList[i].Name;
                        name = name.toLowerCase();
                        if (type == 1) {
                            // The region checks run in order, so a name matching several keys goes
                            // to the first one, and names matching none are skipped.
                            if (name.contains("forehead")) {
                                if (name.contains("rgb")) {
                                    region1Count++;
                                    region1.Photo_rgb = myDistinguishTestResult.DistinguishPhotoList[i].PhotoUrl;
                                } else {
                                    region1Count++;
                                    region1.Photo_pl = myDistinguishTestResult.DistinguishPhotoList[i].PhotoUrl;
                                }
                                if (region1Count == 2) {
                                    region1.Name = IdToString(R.string.额头);
                                }
                            } else if (name.contains("leftface")) {
                                if (name.contains("rgb")) {
                                    region2Count++;
                                    region2.Photo_rgb = myDistinguishTestResult.DistinguishPhotoList[i].PhotoUrl;
                                } else {
                                    region2Count++;


                                    region2.Photo_pl = myDistinguishTestResult.DistinguishPhotoList[i].PhotoUrl;
                                }
                                if (region2Count == 2) {
                                    region2.Name = IdToString(R.string.左脸);
                                }
                            } else if (name.contains("rightface")) {
                                if (name.contains("rgb")) {
                                    region3Count++;


                                    region3.Photo_rgb = myDistinguishTestResult.DistinguishPhotoList[i].PhotoUrl;
                                } else {
                                    region3Count++;

                                    region3.Photo_pl = myDistinguishTestResult.DistinguishPhotoList[i].PhotoUrl;

                                }
                                if (region3Count == 2) {
                                    region3.Name = IdToString(R.string.右脸);
                                }
                            } else if (name.contains("nose")) {
                                if (name.contains("rgb")) {
                                    region4Count++;


                                    region4.Photo_rgb = myDistinguishTestResult.DistinguishPhotoList[i].PhotoUrl;
                                } else {
                                    region4Count++;
                                    region4.Photo_pl = myDistinguishTestResult.DistinguishPhotoList[i].PhotoUrl;

                                }
                                if (region4Count == 2) {
                                    region4.Name = IdToString(R.string.鼻头);
                                }
                            } else if (name.contains("chin")) {
                                if (name.contains("rgb")) {
                                    region5Count++;

                                    region5.Photo_rgb = myDistinguishTestResult.DistinguishPhotoList[i].PhotoUrl;
                                } else {
                                    region5Count++;

                                    region5.Photo_pl = myDistinguishTestResult.DistinguishPhotoList[i].PhotoUrl;

                                }
                                if (region5Count == 2) {
                                    region5.Name = IdToString(R.string.下巴);
                                }
                            }
                        } else if (type == 2) {
                            if (name.contains("rgb")) {
                                region1Count++;
                                region1.Photo_rgb = myDistinguishTestResult.DistinguishPhotoList[i].PhotoUrl;
                            } else {
                                region1Count++;
                                region1.Photo_pl = myDistinguishTestResult.DistinguishPhotoList[i].PhotoUrl;
                            }
                            if (region1Count == 2) {
                                region1.Name = IdToString(R.string.单点);
                                list.add(region1);
                            }
                        }
                    }
                    // Regions are added in a fixed order, forehead, left face, right face, nose,
                    // chin, whatever the photo order, and a region without a Name is left out.
                    if (type == 1) {
                        if (StringUtils.StringNotNull(region1.Name)) {
                            list.add(region1);
                        }
                        if (StringUtils.StringNotNull(region2.Name)) {
                            list.add(region2);
                        }
                        if (StringUtils.StringNotNull(region3.Name)) {
                            list.add(region3);
                        }
                        if (StringUtils.StringNotNull(region4.Name)) {
                            list.add(region4);
                        }
                        if (StringUtils.StringNotNull(region5.Name)) {
                            list.add(region5);
                        }

                    }

                    // The grouped photos go to ActivityView as "serialmodel".
                    ArrayMap<String, Object> params = new ArrayMap<>();
                    params.put("serialmodel", list);
                    jumpActivity(ActivityView.class, params);

                }

            }
        });
    }

    /**
     * Called from the posted runnable, so heights are measured. Example: header 600px and tab 45dp
     * at density 3 (135px) give a minimum translation of -465, so the header can move up until
     * 135px of it remain.
     */
    @Override
    protected void initValues() {
        int tabHeight = ScreenUtils.dip2px(getApplicationContext(), 45);
        headHeight = mHeader.getHeight();
        MinHeight = findViewById(R.id.parent_view).getHeight() - tabHeight;
        mMinHeaderHeight = headHeight;
        mHeaderHeight = headHeight;
        mMinHeaderTranslation = -mMinHeaderHeight + tabHeight;
        // Two pages, matching the cases in getItem and getPageTitle.
        mNumFragments = 2;

    }

    private void initInfo() {
    }

    @Override
    protected void setupAdapter() {
        // The adapter is built once; the offscreen limit equals the page count so neither fragment
        // is dropped while switching.
        if (mAdapter == null) {
            mAdapter = new ViewPagerAdapter(getSupportFragmentManager(),mNumFragments);
        }
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOffscreenPageLimit(mNumFragments);
        // The listener comes from the base activity and is set before setViewPager binds the tabs.
        mNavigBar.setOnPageChangeListener(getViewPagerChangeListener());
        mNavigBar.setViewPager(mViewPager);
    }


    @Override
    protected void scrollHeader(int scrollY, int position) {
        // Translation follows the scroll but is clamped: scrollY 100 gives -100, while scrollY
        // 1000 with a minimum of -465 gives -465.
        float newTranslationY = Math.max(-scrollY, mMinHeaderTranslation);
        mHeader.setTranslationY(newTranslationY);
        // C4 is reported on every header scroll from page 1, not once per visit.
        if (position == 1) {
            StatService.trackCustomEvent(ActivityTestResult.this, "C4");
            HashMap<String, String> map = new HashMap<>();
            map.put("c", "1");
            HttpPostEvent.setPost(ActivityTestResult.this, "C4", map);
        }
    }

    /**
     * Maps page 0 to the instruction fragment and page 1 to the recommendation fragment, reading
     * the activity's result, type and measured heights.
     */
    private class ViewPagerAdapter extends ParallaxFragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm,int numFragments) {
            super(fm,numFragments);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = FragmentInstruction.newInstance(position, myDistinguishTestResult.Detection,
                            myDistinguishTestResult.DistinguishResultList, myDistinguishTestResult.DistinguishDataList, type, headHeight, MinHeight);
                    break;
                case 1:
                    boolean isSensitive = false;
                    // The flag is true when there are no recommended products, whether the list is
                    // null or empty.
                    if (myDistinguishTestResult.RecommendProductList == null || myDistinguishTestResult.RecommendProductList.length == 0) {
                        isSensitive = true;
                    }
                    fragment = FragmentRecommend.newInstance(position, myDistinguishTestResult.RecommendProductList, isSensitive, headHeight, MinHeight);
                    break;
                default:
                    // Only positions 0 and 1 exist; any other throws.
                    throw new IllegalArgumentException("Wrong page given " + position);
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String result;
            switch (position) {
                case 0:
                    result = IdToString(R.string.说明);
                    break;
                case 1:
                    result = IdToString(R.string.推荐);
                    break;

                default:
                    throw new IllegalArgumentException("wrong position for the fragment in vehicle page");
            }

            return result;
        }
    }

    /**
     * The back arrow also comes here. In test mode the screen closes only after the prompt is
     * confirmed, which records C5; otherwise it closes at once with the slide-back animation.
     */
    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("isTest", false)) {
            XFPrompt.ShowPopupWindow(this, IdToString(R.string.提醒), IdToString(R.string.确定要放弃保存当前数据回到首页吗), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    StatService.trackCustomEvent(ActivityTestResult.this, "C5");
                    HashMap<String, String> map = new HashMap<>();
                    map.put("c", "1");
                    HttpPostEvent.setPost(ActivityTestResult.this, "C5", map);
                    ActivityTestResult.this.finish();
                    ActivityTestResult.this.overridePendingTransition(R.anim.slide_back_bottom_in, R.anim.slide_back_bottom_out);
                }
            }, null, false);
        } else {
            finish();
            overridePendingTransition(R.anim.slide_back_bottom_in, R.anim.slide_back_bottom_out);
        }
    }
}
