/*
 * Shows one customer, titled with the name from the intent extra "serialmodel", with a Bluetooth
 * state widget and a two-page pager. Clicking the widget logs a tracking event and opens
 * ActivityShoot for this customer. Both pages use the same layout, each filled by its own
 * AdapterUserIndex, and two frame tabs switch pages while setSelect keeps their selected state in
 * step with the pager. Event-bus handlers update the Bluetooth and battery display and react to
 * customer events: type 0 replaces the record and title, -1 finishes the screen, and 2 calls
 * reDownload on both adapters.
 */
package prirelin.zhihufu.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.UserList;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.common.MtaEventKey;
import prirelin.zhihufu.eventbus.BaseEventActivity;
import prirelin.zhihufu.eventbus.BaseEventActivityUserIndex;
import prirelin.zhihufu.http.post.HttpPostEvent;
import prirelin.zhihufu.view.AdapterUserIndex;
import prirelin.zhihufu.view.XFBlueToothState;

/**
 * DESC 客户首页
 */
public class ActivityUserIndex extends BaseActivity {
    XFBlueToothState xfBlueToothState;
    ViewPager viewPager;
    AdapterUserIndex adapterUserIndexAll;
    AdapterUserIndex adapterUserIndexSingle;
    FrameLayout flAll;
    FrameLayout flSingle;
    TextView tvBatterylow;//低电量
    /**
     * Replaced by the intent extra in onCreate and later by records arriving in type 0 events.
     */
    UserList userList = new UserList();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_index);
        userList = (UserList) getIntent().getSerializableExtra("serialmodel");
        TitleBarText(userList.Name);
        TitleBarBack(-1);
        TitleBarRightText(IdToString(R.string.资料), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the detail screen with the current record; its save and delete post events
                // back to onEventReceiver.
                ArrayMap<String, Object> params = new ArrayMap<>();
                params.put("serialmodel",userList);
                jumpActivity(ActivityUserDetail.class,params);
            }
        });
        findView();
    }
    private void findView(){
        xfBlueToothState = (XFBlueToothState) findViewById(R.id.xfbts_user_index);
        xfBlueToothState.setOnXFBlueToothStateClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same event key and "A" to "a" pair go both to StatService and to
                // HttpPostEvent.
                StatService.trackCustomEvent(ActivityUserIndex.this,
                        MtaEventKey.点击开始检测按钮, "A", "a");
                HashMap<String,String> map = new HashMap<String, String>();
                map.put("A","a");
                HttpPostEvent.setPost(ActivityUserIndex.this,MtaEventKey.点击开始检测按钮,map);
                ArrayMap<String, Object> params = new ArrayMap<>();
                // ActivityShoot receives the record under "serialmodeluser" and a flag marking
                // that it was opened from this screen.
                params.put("serialmodeluser",userList);
                params.put("isFromUserIndex",true);
                jumpActivity(ActivityShoot.class,params);
            }
        });
        viewPager = (ViewPager) findViewById(R.id.vp_user_index);
        ArrayList<View> views = new ArrayList<>();
        View viewAll = LayoutInflater.from(this).inflate(R.layout.widget_user_index, null);
        adapterUserIndexAll = new AdapterUserIndex();
        // The two pages differ only in the last Init argument, 1 for the first page and 2 for the
        // second.
        adapterUserIndexAll.Init(this,viewAll,userList,1);
        views.add(viewAll);
        View viewSingle = LayoutInflater.from(this).inflate(R.layout.widget_user_index, null);
        adapterUserIndexSingle = new AdapterUserIndex();
        adapterUserIndexSingle.Init(this,viewSingle,userList,2);
        views.add(viewSingle);
        flAll = (FrameLayout) findViewById(R.id.fl_user_index_all);
        flSingle = (FrameLayout) findViewById(R.id.fl_user_index_single);
        flAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0, false);
            }
        });
        flSingle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1, false);
            }
        });
        // The limit of 3 exceeds the two pages, so once built neither page is removed by the
        // pager.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new ResultPagerAdapter(views));
        viewPager.addOnPageChangeListener(new ResultOnPageChangeListener());
        tvBatterylow = (TextView) findViewById(R.id.tv_user_index_state_batterylow);
        tvBatterylow.setVisibility(View.GONE);
//        type 为 2 时跳到单个照片
        if(getIntent().getIntExtra("type",1) == 2){
            viewPager.setCurrentItem(1, false);
            setSelect(1);
        }else{
            viewPager.setCurrentItem(0, false);
            setSelect(0);
        }
    }
    /**
     * Serves a fixed list of prebuilt views: instantiateItem adds the stored view and returns it
     * as the key, so isViewFromObject compares by identity.
     */
    public class ResultPagerAdapter extends PagerAdapter {

        List<View> views = new ArrayList<View>();

        public ResultPagerAdapter(ArrayList<View> views) {
            this.views = views;
        }
        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager pViewPager = ((ViewPager) container);
            // Removes the view by its position in the fixed list; the view is kept and added again
            // when needed.
            pViewPager.removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ViewPager pViewPager = ((ViewPager) container);
            pViewPager.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        /**
         * Returning null and ignoring restoreState means the pager keeps no saved state of its
         * own.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

    }

    public class ResultOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the tab highlight in step when the user swipes.
            setSelect(position);
        }

    }
    /**
     * @param i
     *            change tab
     */
    private void setSelect(int i){
        // Only positions 0 and 1 exist; any other value leaves both tabs unchanged.
        switch (i) {
            default:
                break;
            case 0:
                flAll.setSelected(true);
                flSingle.setSelected(false);
                break;
            case 1:
                flAll.setSelected(false);
                flSingle.setSelected(true);
                break;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBaseEvent(BaseEventActivity event) //基类ACTIVITY 监听事件
    {
        super.onBaseEvent(event);
        // The Integer event data picks the kind: -100 updates the Bluetooth connection state and
        // 10 updates battery info, with the state in getType().
        if (event.getEventData() instanceof Integer) {
            /** 事件：蓝牙状态 */
            if(-100 == ((Integer) event.getEventData()))
            {
                xfBlueToothState.setBlueToothConnectType(event.getType());
            }
            /** 事件：电池电量信息 */
            else if(10 == ((Integer) event.getEventData()))
            {
                // For battery events the second data field must hold an Integer, the level passed
                // to the widget.
                int BatteryNum = (int) event.getEventData2();
                int BatteryType = event.getType();
                xfBlueToothState.setBlueToothBatteryType(BatteryType,BatteryNum);
                // The low-battery notice is hidden first and shown only when the widget type is 1
                // and the battery type is 2.
                tvBatterylow.setVisibility(View.GONE);
                if(xfBlueToothState.getType() == 1 && BatteryType == 2)
                {
                    tvBatterylow.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 更新资料
     * 返回修改客户首页或拍照
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventReceiver(BaseEventActivityUserIndex event) {
        // Type 0 refreshes only the title from the new record; the pages keep what they already
        // show.
        if(event.getType() == 0){
            userList = (UserList)event.getEventData();
            TitleBarText(userList.Name);
        }
        else if(event.getType() == -1){
            // Type -1 follows a successful delete in ActivityUserDetail.
            finish();
        }
        else if(event.getType() == 2){
            adapterUserIndexAll.reDownload();
            adapterUserIndexSingle.reDownload();
        }
    }
}
