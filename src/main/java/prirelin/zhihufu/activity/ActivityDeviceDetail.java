/*
 * Shows the details of the bound Bluetooth device and lets the user unbind it. onCreate reads the
 * stored binding and leaves at once if none exists; otherwise findView wires the views and the
 * screen waits in the connecting panel. Events delivered to onBaseEvent refresh the stored version
 * strings and, through setBlueToothConnectType, switch between the connected, connecting and
 * failed panels, then feed battery readings into the battery view once connected. The more icon
 * opens a menu whose only entry asks for confirmation and then calls Unbunding, which clears the
 * binding on a successful server reply.
 */
package prirelin.zhihufu.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import prirelin.zhihufu.R;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.common.BluetoothDeviceUUID;
import prirelin.zhihufu.common.HttpAddress;
import prirelin.zhihufu.eventbus.BaseEventActivity;
import prirelin.zhihufu.eventbus.BaseEventActivityMain;
import prirelin.zhihufu.http.HttpUtils;
import prirelin.zhihufu.http.XFProgressDialog;
import prirelin.zhihufu.http.bean.ESHandler;
import prirelin.zhihufu.http.bean.HttpResult;
import prirelin.zhihufu.utils.SPUtils;
import prirelin.zhihufu.utils.StringUtils;
import prirelin.zhihufu.utils.glide.GlideUtils;
import prirelin.zhihufu.view.ChooseList;
import prirelin.zhihufu.view.XFDeviceDetailView;
import prirelin.zhihufu.view.XFPrompt;
import prirelin.zhihufulib.bluetooth.ZHFBlueToothUtils;

/**
 * 设备详情
 */

public class ActivityDeviceDetail extends BaseActivity {


    TextView tvName; //设备名字
    TextView tvID;
    TextView tvWifiModel;//wifi是否连接
    TextView tvWifiName;//wifi名字
    TextView tvBluetooth;
    TextView tvOv;
    ImageView ivMore;//更多
    ChooseList chooseListMore;
    /**
     * Parallel lists for the more menu: the label at each index matches the tag at the same index
     * in tagsMore, and the tag comes back through the clicked view.
     */
    ArrayList<String> namesMore = new ArrayList<>();
    ArrayList<Object> tagsMore = new ArrayList<>();
    //绑定蓝牙
    BluetoothDeviceUUID bluetoothDeviceUUID;
    LinearLayout llConnect;
    TextView tvConnectFailAgain;//蓝牙未连接
    LinearLayout llConnectFail;//蓝牙未连接
    ImageView ivConnectFail;//连接失败
    /**
     * While true, setBlueToothConnectType ignores every call, so status events cannot change the
     * panels during the wait after Bluetooth is switched on.
     */
    boolean isGetState = false;
    LinearLayout llWifi;
    XFDeviceDetailView xfDeviceDetailView;
    XFProgressDialog xfProgressDialog;
    /**
     * Last status applied by setBlueToothConnectType; -1 means none yet, and battery readings are
     * shown only while it is 1.
     */
    int type = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        TitleBarBack(-1);
        // Loaded before the bind check because later reads such as UnRealMac in onBaseEvent and
        // Unbunding use this field.
        bluetoothDeviceUUID = BluetoothDeviceUUID.getBluetoothDeviceUUID(this);
        if (!BluetoothDeviceUUID.bindState(this)) {
            // With no binding, posts code 2 to BaseEventActivityMain subscribers and leaves, so
            // findView never runs and no view is wired.
            new BaseEventActivityMain(null, 2).post();
            onBackPressed();
        } else {
            findView();
        }
    }

    private void findView() {
        tvName = (TextView) findViewById(R.id.tv_device_detail_name);
        ivMore = (ImageView) findViewById(R.id.iv_device_detail_more);
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initClearBind();
            }
        });
        llWifi = (LinearLayout) findViewById(R.id.ll_device_detail_wifi);
        tvWifiModel = (TextView) findViewById(R.id.tv_device_detail_wifi_model);
        tvWifiName = (TextView) findViewById(R.id.tv_device_detail_wifi_name);
        xfDeviceDetailView = (XFDeviceDetailView) findViewById(R.id.xfddv_device_detail_sbattery);
        tvID = (TextView) findViewById(R.id.tv_device_detail_id);
        tvBluetooth = (TextView) findViewById(R.id.tv_device_detail_bluetooth);
        tvOv = (TextView) findViewById(R.id.tv_device_detail_ov);
        llConnect = (LinearLayout) findViewById(R.id.ll_device_detail_connect);
        // The screen starts in the connecting panel and stays there until a status event arrives.
        llConnect.setVisibility(View.VISIBLE);

        llConnectFail = (LinearLayout) findViewById(R.id.ll_device_detail_connect_fail);
        ivConnectFail = (ImageView) findViewById(R.id.iv_device_detail_connect_fail);
        GlideUtils.loadReSource(this, ivConnectFail, R.mipmap.device_detail_fail);
        tvConnectFailAgain = (TextView) findViewById(R.id.tv_device_detail_connect_fail);
        tvConnectFailAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //重连

                if (!ZHFBlueToothUtils.isBluetoothOpened()) {
                    //蓝牙未打开
                    isLockedTouch = true;
                    // Switches to the connecting panel before isGetState is set, because once it
                    // is true setBlueToothConnectType ignores the call.
                    setBlueToothConnectType(2);
                    isGetState = true;
                    ZHFBlueToothUtils.openBluetooth();
                    final Handler handler = new Handler();
                    Runnable retry = new Runnable() {
                        @Override
                        public void run() {
                            //再次重连
                            new BaseEventActivityMain(null, 0).post();
                            isGetState = false;
                            isLockedTouch = false;
                        }
                    };
                    // Gives the adapter 3 seconds to turn on before asking for a reconnect and
                    // releasing the lock.
                    handler.postDelayed(retry, 3 * 1000);

                } else {
                    // Bluetooth is already on, so the reconnect request is posted at once.
                    new BaseEventActivityMain(null, 0).post();
                }
            }
        });
        llConnectFail.setVisibility(View.GONE);
    }

    /**
     * Runs each time the status becomes connected and reloads the binding so a newly stored name
     * or MAC is shown.
     */
    private void setData() {
        //设置蓝牙名，蓝牙ID
        bluetoothDeviceUUID = BluetoothDeviceUUID.getBluetoothDeviceUUID(this);
        tvName.setText(bluetoothDeviceUUID.RealName);
        if (StringUtils.StringNotNull(bluetoothDeviceUUID.RealMac)) {
            // A MAC such as AA:BB:CC:DD:EE:FF is shown as aabbccddeeff.
            String mac = bluetoothDeviceUUID.RealMac.replaceAll(":", "");
            tvID.setText(mac.toLowerCase());
        }
    }

    /**
     * Each event, whatever its data, first rewrites both version labels from preferences keyed by
     * UnRealMac, then acts on the event data if it is an Integer.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBaseEvent(BaseEventActivity event) {
        super.onBaseEvent(event);
        //获取蓝牙固件版本和软件版本
        int lanyaversion = (int) SPUtils.get(this, bluetoothDeviceUUID.UnRealMac + "lanyaversion", 0);
        int lanyaMajor;
        if (lanyaversion / 10000 < 0)
            lanyaMajor = 0;
        else
            lanyaMajor = lanyaversion / 10000;
        int lanyaMinor;
        if ((lanyaversion - lanyaMajor * 10000) / 100 < 0)
            lanyaMinor = 0;
        else
            lanyaMinor = (lanyaversion - lanyaMajor * 10000) / 100;
        int lanyaPatch = lanyaversion - lanyaMajor * 10000 - lanyaMinor * 100;
        // For 10203 the division gives major 1, (10203-10000)/100 gives minor 2, and the rest
        // gives patch 3, so the label reads V.1.2.3.
        String lanyaversionString = "V." + lanyaMajor + "." + lanyaMinor + "." + lanyaPatch;
        tvBluetooth.setText(lanyaversionString);
        int firmwareversion = (int) SPUtils.get(this, bluetoothDeviceUUID.UnRealMac + "firmwareversion", 0);
        int firmwareMajor;
        if (firmwareversion / 10000 < 0)
            firmwareMajor = 0;
        else
            firmwareMajor = firmwareversion / 10000;
        int firmwareMinor;
        if ((firmwareversion - firmwareMajor * 10000) / 100 < 0)
            firmwareMinor = 0;
        else
            firmwareMinor = (firmwareversion - firmwareMajor * 10000) / 100;
        int firmwarePatch = firmwareversion - firmwareMajor * 10000 - firmwareMinor * 100;
        String firmwareversionString = "V." + firmwareMajor + "." + firmwareMinor + "." + firmwarePatch;
        tvOv.setText(firmwareversionString);

        // Data -100 carries a connection status in the event type; data 10 carries a battery
        // reading in the second data slot.
        if (event.getEventData() instanceof Integer) {
            if (-100 == (int) event.getEventData()) {
                //蓝牙连接
                setBlueToothConnectType(event.getType());
            } else if (10 == (int) event.getEventData()) {
                //电池读数
                if (type == 1) {
                    // Event type 1 marks charging and draws mode 2; otherwise 10 or below draws
                    // mode 1 and anything higher draws mode 0, so 8 gives mode 1 and 55 gives mode
                    // 0.
                    int electricity = (int) event.getEventData2();
                    if (event.getType() == 1) {
                        //充电
                        xfDeviceDetailView.setTypeAndElectricity(2, electricity);
                    } else {
                        if (electricity <= 10) {
                            xfDeviceDetailView.setTypeAndElectricity(1, electricity);
                        } else {
                            //未充电
                            xfDeviceDetailView.setTypeAndElectricity(0, electricity);
                        }
                    }
                }

            }
        }
    }

    /**
     * The parameter shadows the field, so this.type is the stored status. A status equal to the
     * stored one is ignored, so repeated connected events do not call setData again; values other
     * than 1, 2 and 3 are stored but leave the panels as they are.
     */
    public void setBlueToothConnectType(final int type) {
        //蓝牙连接类型
        //1，蓝牙连接，
        //2，蓝牙链接中

        if (!isGetState && this.type != type) {
            this.type = type;
            switch (type) {
                case 1:
                    //连接成功
                    llConnect.setVisibility(View.GONE);
                    llConnectFail.setVisibility(View.GONE);
                    // Both panels are hidden and the name and ID are filled from the binding.
                    setData();
                    break;
                case 2:
                    //连接中
                    llConnect.setVisibility(View.VISIBLE);
                    llConnectFail.setVisibility(View.GONE);
                    break;
                case 3:
                    //连接失败
                    llConnect.setVisibility(View.GONE);
                    llConnectFail.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * 初始界面更多图标
     */
    private void initClearBind() {
        // The lists are emptied first because they are fields and the menu is rebuilt on every
        // click of the icon.
        namesMore.clear();
        tagsMore.clear();
        namesMore.add(IdToString(R.string.解除绑定));
        // Tag 0 is the value the click handler below switches on to open the unbind confirmation.
        tagsMore.add(0);
        chooseListMore = new ChooseList(this);
        chooseListMore.addButton(namesMore, tagsMore, true);
        chooseListMore.show();


        chooseListMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseListMore.close();
                // The tag is unboxed as an int, so every button must carry an Integer tag.
                switch ((int) v.getTag()) {
                    case 0:
                        XFPrompt.ShowPopupWindow(ActivityDeviceDetail.this, IdToString(R.string.确认解除绑定), null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //解除绑定
                                Unbunding(bluetoothDeviceUUID.UnRealMac);
                            }
                        }, null, false);
                        break;
                    case 1:
                        ToastShow(IdToString(R.string.清空WiFi数据));
                        break;
                }
            }
        });

    }

    //解除绑定
    private void Unbunding(String Mac) {
        // A dialog that is still showing means a request is in flight, so a second tap sends
        // nothing.
        if (xfProgressDialog == null || !xfProgressDialog.isShowing()) {
            xfProgressDialog = new XFProgressDialog(this);
            xfProgressDialog.setText(IdToString(R.string.解除绑定中));
            xfProgressDialog.setCancelable(false);
            xfProgressDialog.show();
            ArrayMap<String, Object> arrayMap = new ArrayMap<>();
            // The server is sent UnRealMac, while the disconnect below uses RealMac.
            arrayMap.put("Mac", Mac);
            new HttpUtils<>(this, HttpAddress.A_设备解绑, arrayMap, Object.class, new ESHandler<Object>() {
                @Override
                public void handleMessage(HttpResult<Object> result) {
                    super.handleMessage(result);
                    if (xfProgressDialog != null && xfProgressDialog.isShowing())
                        xfProgressDialog.dismiss();
                    // Only on success is the link dropped, the stored binding cleared and code 2
                    // posted before leaving; on failure the binding stays and the server message
                    // is shown.
                    if (result.Success) {
                        ZHFBlueToothUtils.disconnectBlueTooth(bluetoothDeviceUUID.RealMac);
                        BluetoothDeviceUUID.clearBluetoothDeviceUUID(ActivityDeviceDetail.this);
                        new BaseEventActivityMain(null, 2).post();
                        onBackPressed();
                    } else {
                        ToastShow(result.Message);
                    }
                }

            }, xfProgressDialog).Start();
        }

    }
}
