/*
 * Lets the user pick a Bluetooth device to bind: it switches Bluetooth on if needed, scans, lists
 * found devices whose names carry the "!@" separator, and connects to the one tapped. Scan and
 * connection results arrive through the onBlueToothListener registered in findView, which updates
 * the list and the searching and empty views. The shared bluetoothDeviceUUID collects the chosen
 * address, name, service and characteristic UUIDs and is handed to ActivityBlueToothBindFinal when
 * the profile check succeeds. isFirst and isCan coordinate the first scan after Bluetooth is
 * switched on with a ten-second watchdog thread.
 */
package prirelin.zhihufu.activity;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.utils.BluetoothUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import prirelin.zhihufu.R;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.common.BluetoothDeviceUUID;
import prirelin.zhihufu.eventbus.BaseEventActivityBlueToothBind;
import prirelin.zhihufu.http.XFProgressDialog;
import prirelin.zhihufu.utils.StringUtils;
import prirelin.zhihufu.utils.glide.GlideUtils;
import prirelin.zhihufulib.bluetooth.ZHFBlueToothUtils;
import prirelin.zhihufulib.bluetooth.onBlueToothListener;

public class ActivityBlueToothBind extends BaseActivity {
    TextView tvRefresh;
    LinearLayout llSearch;
    TextView tvRefreshNull;
    LinearLayout llSearchNull;
    ListView listView;
    /**
     * Backed directly by mDevices, so each change to that list is followed by notifyDataSetChanged
     * on the main thread.
     */
    BlueToothAdapter blueToothAdapter = new BlueToothAdapter();
    private final String TAG = "ActivityBlueToothBind";
    /**
     * Created anew for each connection attempt; while it is showing, taps on list rows are
     * ignored, and onConnectResponse dismisses it.
     */
    XFProgressDialog xfProgressDialog;
    //判断是否是打开蓝牙之后的第一次连接
    boolean isFirst = true;
    /**
     * Devices accepted from the scan, in arrival order; the adapter reads it by position and
     * several views check whether it is empty.
     */
    private ArrayList<SearchResult> mDevices = new ArrayList<>();

    /**
     * Shared connection record: RealMac and Name are set when a new device is tapped, SERVICE and
     * the two characteristic UUIDs when the connection profile is read, and the whole object is
     * passed on as "serialmodel".
     */
    BluetoothDeviceUUID bluetoothDeviceUUID = new BluetoothDeviceUUID();
    /**
     * Cleared by the watchdog thread once it gives up waiting; after that a late Bluetooth-on
     * state change no longer starts a scan by itself.
     */
    boolean isCan = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_bind);
        TitleBarText(IdToString(R.string.绑定));

        // Skip: releases Bluetooth for the last chosen address, then returns to the caller when
        // the intent carries notFromLogin=true, otherwise goes to ActivityMain.
        TitleBarRightText(IdToString(R.string.跳过), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //拜拜蓝牙
                ZHFBlueToothUtils.destroyBlueTooth(bluetoothDeviceUUID.RealMac);
                if (getIntent().getBooleanExtra("notFromLogin", false)) {
                    onBackPressed();
                } else
                    jumpActivity(ActivityMain.class, null, true);
            }
        });
        // All view lookups and the listener registration happen here, after setContentView, so the
        // views exist when they are found.
        findView();

    }


    /**
     * Binds the views, wires both refresh buttons, then either starts a scan at once or switches
     * Bluetooth on first, and finally registers the listener that drives the rest of the screen.
     */
    private void findView() {
        tvRefresh = (TextView) findViewById(R.id.tv_bluetooth_bind_refresh);
        llSearch = (LinearLayout) findViewById(R.id.ll_bluetooth_bind_refresh);

        tvRefreshNull = (TextView) findViewById(R.id.tv_bluetooth_bind_refresh_null);
        llSearchNull = (LinearLayout) findViewById(R.id.ll_bluetooth_bind_refresh_null);

        listView = (ListView) findViewById(R.id.lv_bluetooth_bind);
        listView.setAdapter(blueToothAdapter);
        // Full refresh: clears the old results before scanning, so the list shows only devices
        // from the new scan, and the now empty list brings up the spinner.
        tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvRefresh.setVisibility(View.GONE);
                llSearchNull.setVisibility(View.GONE);
                mDevices.clear();
                blueToothAdapter.notifyDataSetChanged();
                if (mDevices.size() == 0) {
                    llSearch.setVisibility(View.VISIBLE);
                }
                ZHFBlueToothUtils.searchBlueTooth();
            }
        });
        // Retry from the empty-result view: like a refresh but keeps the current list, so the
        // spinner appears only if nothing was found before.
        tvRefreshNull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvRefresh.setVisibility(View.GONE);
                llSearchNull.setVisibility(View.GONE);
                if (mDevices.size() == 0) {
                    llSearch.setVisibility(View.VISIBLE);
                }
                ZHFBlueToothUtils.searchBlueTooth();
            }
        });
        // Everything starts hidden; the branch below decides whether the spinner shows.
        tvRefresh.setVisibility(View.GONE);
        llSearch.setVisibility(View.GONE);
        llSearchNull.setVisibility(View.GONE);

        if (!ZHFBlueToothUtils.isBluetoothOpened()) {
            //如果没打开，就延时一秒钟再打开
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ZHFBlueToothUtils.openBluetooth();
                    // Watchdog: polls every 100 ms while isFirst is true, which lasts until the
                    // listener's onStateChanged fires. i counts elapsed milliseconds; the first
                    // check with i > 10000 is at i = 10100, after 101 sleeps, so about ten seconds
                    // without a state change ends the wait.
                    new Thread(new Runnable() {
                        int i = 0;

                        @Override
                        public void run() {
                            while (isFirst) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                i += 100;
                                if (i > 10000) {
                                    //如果10秒钟都搜索不到设备
                                    isCan = false;
                                    // View changes must run on the main thread, hence
                                    // runOnUiThread from this worker.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvRefresh.setVisibility(View.VISIBLE);
                                            llSearch.setVisibility(View.GONE);
                                            if (mDevices.size() == 0) {
                                                llSearchNull.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                    break;
                                }
                            }
                        }
                    }).start();
                }
            }, 1000);

        } else {
            // Bluetooth is already on, so there is no first-open wait and the scan starts right
            // away.
            isFirst = false;
            llSearch.setVisibility(View.VISIBLE);
            ZHFBlueToothUtils.searchBlueTooth();
        }
        ZHFBlueToothUtils.onBlueToothListener(new onBlueToothListener() {
            @Override
            public void onStateChanged(boolean openOrClosed) {
                Log.d(TAG, "蓝牙STATE------------" + openOrClosed);
                // Starts the scan only for the first state change, and only if the watchdog has
                // not given up; every state change clears isFirst, which also ends the watchdog
                // loop.
                if (openOrClosed && isFirst && isCan) {
                    llSearch.setVisibility(View.VISIBLE);
                    ZHFBlueToothUtils.searchBlueTooth();
                }
                isFirst = false;
            }

            @Override
            public void onSearch(int type, SearchResult device) {
                // The type code selects the event; the logs name 0, 1 and 2 as started, stopped
                // and canceled, and 3 delivers one found device.
                switch (type) {
                    case 0:
                        Log.d(TAG, "onSearchStarted");
                        break;
                    case 1:
                        Log.d(TAG, "onSearchStopped");
                        // Stop and cancel both end the search: the refresh button returns, and the
                        // empty view shows when nothing was accepted.
                        tvRefresh.setVisibility(View.VISIBLE);
                        llSearch.setVisibility(View.GONE);
                        if (mDevices.size() == 0) {
                            llSearchNull.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        Log.d(TAG, "onSearchCanceled");
                        tvRefresh.setVisibility(View.VISIBLE);
                        llSearch.setVisibility(View.GONE);
                        if (mDevices.size() == 0) {
                            llSearchNull.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 3:

                        // A device is added only if it is not already listed (by
                        // SearchResult.equals), its name passes StringUtils.StringNotNull, and the
                        // name splits on "!@" into exactly two parts. For example "Band!@01" gives
                        // ["Band", "01"] and is kept; "A!@B!@C" gives three parts and "Band!@"
                        // gives one, since split drops trailing empty strings, so both are
                        // skipped.
                        if (!mDevices.contains(device) && StringUtils.StringNotNull(device.getName())) {
                            if (device.getName().contains("!@") && device.getName().split("!@").length == 2) {
                                Log.e(TAG, "device_name" + device.getName() + "\n" + "device_address" + device.getAddress());
                                mDevices.add(device);
                                blueToothAdapter.notifyDataSetChanged();
                            }
                        }
                        // The spinner hides as soon as the first device is listed, while the scan
                        // keeps running.
                        if (mDevices.size() > 0) {
                            llSearch.setVisibility(View.GONE);
                        }
                        break;
                }
            }

            @Override
            public void onConnectStatusChanged(String mac, boolean connectStatus) {
                Log.d(TAG, "蓝牙链接STATE------------" + connectStatus);

            }

            @Override
            public void onConnectResponse(int code, BleGattProfile data) {
                // The dialog is dismissed for every response code before the result is checked.
                if (xfProgressDialog != null && xfProgressDialog.isShowing()) {
                    xfProgressDialog.dismiss();
                }
                // Code 0 is the only result treated as a successful connection; any other code
                // shows the connection-failed toast.
                if (code == 0) {
                    List<BleGattService> bleGattServices = data.getServices();
                    int count = 0;
                    if (bleGattServices != null && bleGattServices.size() > 0) {
                        ////查找可发送与可接收的服务
                        for (BleGattService temp : bleGattServices) {
                            // Only the last service in the list is examined: the body picks it
                            // regardless of temp and breaks after one pass, so the loop runs once.
                            // count gets one for the service and one for each characteristic that
                            // matches either test.
                            BleGattService service = bleGattServices.get(bleGattServices.size() - 1);
                            bluetoothDeviceUUID.SERVICE = service.getUUID();
                            ++count;
                            List<BleGattCharacter> bleGattCharacters = service.getCharacters();
                            if (bleGattCharacters != null && bleGattCharacters.size() > 0) {
                                for (BleGattCharacter character : bleGattCharacters) {
                                    // A characteristic whose property value equals 12 becomes the
                                    // write UUID; otherwise one whose UUID string ends in "1"
                                    // becomes the notify UUID. A later match overwrites an earlier
                                    // one of the same kind.
                                    if (character.getProperty() == 12) {
                                        ++count;
                                        bluetoothDeviceUUID.CHARACTER_WRITE = character.getUuid();
                                    } else if (character.getUuid().toString().endsWith("1")) {
                                        ++count;
                                        bluetoothDeviceUUID.CHARACTER_NOTIFY = character.getUuid();
                                    }
                                }
                            }
                            break;
                        }
                        // count == 3 means the service plus exactly two matching characteristics,
                        // for example one write and one notify; two matches of the same kind also
                        // give 3. The record and the notFromLogin flag then go to
                        // ActivityBlueToothBindFinal.
                        if (count == 3) {
                            ArrayMap<String, Object> arrayMap = new ArrayMap<>();
                            arrayMap.put("serialmodel", bluetoothDeviceUUID);
                            arrayMap.put("notFromLogin", getIntent().getBooleanExtra("notFromLogin", false));
                            jumpActivity(ActivityBlueToothBindFinal.class, arrayMap);
                        } else {
                            // A later tap on the same device connects and checks it again.
                            bluetoothDeviceUUID.SERVICE = null;
                            ToastShow(R.string.连接失败);
                        }
                    } else
                        ToastShow(R.string.连接失败);
                } else {
                    ToastShow(R.string.连接失败);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Returning true consumes every key press, so the back key does not leave this screen; leaving
     * is handled by the title bar's skip button and the jumps after a successful connection.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    /**
     * Event data 0 disconnects the recorded device if it is still connected and sets isLockedTouch
     * for 1500 ms before clearing it again; other values do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiver(BaseEventActivityBlueToothBind baseEvent) {
        if ((int) baseEvent.getEventData() == 0) {
            if (StringUtils.StringNotNull(bluetoothDeviceUUID.RealMac) && ZHFBlueToothUtils.getBlueToothConnectStatus(bluetoothDeviceUUID.RealMac)) {
                ZHFBlueToothUtils.disconnectBlueTooth(bluetoothDeviceUUID.RealMac);
                isLockedTouch = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isLockedTouch = false;
                    }
                }, 1500);
            }
        }
    }

    //设备列表的适配器
    public class BlueToothAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id changes whenever the list is cleared or refilled.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View recycling: a new row is inflated and its ViewHolder stored as the tag; a reused
            // row gets its holder back from the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.adapter_bluetooth_bind, null);
                holder = new ViewHolder();
                holder.ll = (LinearLayout) convertView.findViewById(R.id.ll_a_bluetooth_bind);
                holder.iv = (ImageView) convertView.findViewById(R.id.iv_a_bluetooth_bind);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_a_bluetooth_bind);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            final SearchResult model = mDevices.get(position);
            // Shows only the part before "!@"; the search filter ensures the name splits into
            // exactly two parts.
            holder.tvName.setText(model.getName().split("!@")[0]);
            GlideUtils.loadReSource(ActivityBlueToothBind.this, holder.iv, R.mipmap.bluetooth_bind);
            holder.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while a connection dialog is showing, so a second connect
                    // cannot start during an attempt.
                    if (xfProgressDialog != null && xfProgressDialog.isShowing()) {

                    } else {
                        BluetoothDevice bluetoothDevice = BluetoothUtils.getRemoteDevice(model.getAddress());
                        //先判断是否点击的是已经链接过的设备
                        if (bluetoothDevice.getAddress().equals(bluetoothDeviceUUID.RealMac) && ZHFBlueToothUtils.getBlueToothConnectStatus(bluetoothDevice.getAddress())
                                && bluetoothDeviceUUID.SERVICE != null && !bluetoothDeviceUUID.SERVICE.toString().equals("")) {
                            // Same device, still connected, with a service already found: no
                            // reconnect, the stored record goes straight to the final screen.
                            ArrayMap<String, Object> arrayMap = new ArrayMap<>();
                            arrayMap.put("serialmodel", bluetoothDeviceUUID);
                            arrayMap.put("notFromLogin", getIntent().getBooleanExtra("notFromLogin", false));
                            jumpActivity(ActivityBlueToothBindFinal.class, arrayMap);
                        } else {
                            //如果点击的是新设备的话
                            bluetoothDeviceUUID.RealMac = bluetoothDevice.getAddress();
                            bluetoothDeviceUUID.Name = bluetoothDevice.getName();
                            // The non-cancelable dialog stays up until onConnectResponse dismisses
                            // it.
                            xfProgressDialog = new XFProgressDialog(ActivityBlueToothBind.this, R.string.连接中);
                            xfProgressDialog.setCancelable(false);
                            xfProgressDialog.show();

                            // The result arrives asynchronously through onConnectResponse in the
                            // listener registered in findView.
                            ZHFBlueToothUtils.connectBlueTooth(bluetoothDeviceUUID.RealMac);

                        }
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            ImageView iv;
            LinearLayout ll;
            TextView tvName;
        }
    }

}
