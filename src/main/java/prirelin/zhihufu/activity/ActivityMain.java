/*
 * Runs the home screen: a history list, an app update check, and a bound Bluetooth LE device that
 * it finds, connects, polls and offers module and firmware updates for. setState is the hub. It
 * reads the bind state and either starts a search, whose match leads to a connect, or starts a
 * 3-second heartbeat that also asks once for device versions. The initDevice listener feeds search
 * and connect results back into setState, and onReceiver's EventBus events restart, reload or
 * reset that flow. A version reply sets getUpdateDetail, which lets showUpdateBlueTooth and then
 * showUpdatefirmware prompt in turn, and a 200 ms timer posts connection and battery state as
 * events.
 */
package prirelin.zhihufu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchResult;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.DefineModel;
import prirelin.zhihufu.bean.ShootPhoto;
import prirelin.zhihufu.bean.UserList;
import prirelin.zhihufu.bean.VersionBFBean;
import prirelin.zhihufu.bean.VersionInfoBean;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.common.BaseActivityManager;
import prirelin.zhihufu.common.BluetoothDeviceUUID;
import prirelin.zhihufu.common.HttpAddress;
import prirelin.zhihufu.common.SaleUserIDTooth;
import prirelin.zhihufu.database.DatabaseHelper;
import prirelin.zhihufu.eventbus.BaseEventActivity;
import prirelin.zhihufu.eventbus.BaseEventActivityMain;
import prirelin.zhihufu.http.HttpUtils;
import prirelin.zhihufu.http.bean.ESHandler;
import prirelin.zhihufu.http.bean.HttpResult;
import prirelin.zhihufu.utils.AppUtils;
import prirelin.zhihufu.utils.FileUtils;
import prirelin.zhihufu.utils.SPUtils;
import prirelin.zhihufu.utils.StringUtils;
import prirelin.zhihufu.utils.TimeUtils;
import prirelin.zhihufu.utils.ToastUtils;
import prirelin.zhihufu.utils.appupdate.PromptUpdate;
import prirelin.zhihufu.utils.appupdate.UpdateChecker;
import prirelin.zhihufu.utils.bluetoothupdate.BlueToothUpdate;
import prirelin.zhihufu.utils.bluetoothupdate.BlueToothUpdateListener;
import prirelin.zhihufu.utils.firmwareupdate.FirmwareUpdate;
import prirelin.zhihufu.utils.firmwareupdate.FirmwareUpdateListener;
import prirelin.zhihufu.utils.glide.GlideUtils;
import prirelin.zhihufu.view.ChooseList;
import prirelin.zhihufu.view.SearchDialog;
import prirelin.zhihufu.view.SearchDialogListener;
import prirelin.zhihufu.view.XFBlueToothState;
import prirelin.zhihufu.view.XFPrompt;
import prirelin.zhihufu.view.XFWhiteProgressDialog;
import prirelin.zhihufulib.bluetooth.ZHFBlueToothUtils;
import prirelin.zhihufulib.bluetooth.onBlueToothListener;
import prirelin.zhihufulib.ovcamera.ZHFFileUtils;
import prirelin.zhihufulib.update.BlueToothUpdateUtils;
import prirelin.zhihufulib.update.BlueToothUpdateUtilsListener;
import prirelin.zhihufulib.wifimode.ZHFConnectAPUtils;
import prirelin.zhihufulib.wifimode.onConnectAPListener;

/**
 * 主页面
 */
public class ActivityMain extends BaseActivity {

    ImageView ivState, ivMore, ivMoreNew, ivShootHistoryClose;
    FrameLayout flMore, flSearch, flConnectMethod;
    LinearLayout llMoreLogout, llMoreCompare, llMoreNew, llMoreConnectMethod, llUserlist, llLanguage, llSearch, llShootHistory, llConnectMethodAP, llConnectMethodWifi;
    XFBlueToothState xfBlueToothState;
    TextView tvBatterylow, tvShootHistoryType, tvShootHistoryGoon, tvLanguage, tvConnectMethodDesc, tvConnectMethodOk;
    /**
     * Rows for the non-doctor list. onResume replaces this reference with a fresh
     * UserList.getBeans result. UserAdapter reads the field on every call, so the adapter follows
     * the swap after notifyDataSetChanged.
     */
    ArrayList<UserList> users = new ArrayList<>();
    UserAdapter userAdapter = new UserAdapter();
    /**
     * Rows for the doctor list. onResume and both DoctorAdapter delete paths reassign it from
     * DefineModel.getBeans before notifying doctorAdapter.
     */
    ArrayList<DefineModel> defineModels = new ArrayList<>();
    DoctorAdapter doctorAdapter = new DoctorAdapter();

    /**
     * Addresses and GATT UUIDs of the bound device. RealMac is filled in when a search finds a
     * name whose id part matches UnRealMac. The service and characteristic UUIDs are filled in by
     * a connect that finds all five. Events 0, 2 and 3 reload it from storage.
     */
    BluetoothDeviceUUID bluetoothDeviceUUID;
    /**
     * Counts consecutive failed heartbeat writes. A successful write sets it back to 0, and
     * reaching 5 posts a reset event.
     */
    int failedHeartbeats = 0;
    /**
     * Heartbeat timer, which exists only while connectType is 1. stopTime cancels it and sets it
     * to null whenever setState or an event leaves that state.
     */
    Timer timer;
    TimerTask timerTask;
    /**
     * Separate 200 ms broadcast timer, started in findView and cancelled only in onDestroy.
     */
    Timer timerSend;
    TimerTask timerTaskSend;
    /**
     * Connection state shared by the UI and the guards: 0 unbound, 1 connected with heartbeat, 2
     * searching or connecting, 3 Bluetooth off or a search that ended without a match. Only 1
     * unlocks the compare screen and the module and firmware prompts.
     */
    int connectType = 0;
    XFWhiteProgressDialog xfWhiteProgressDialog;
    SearchDialog searchDialog;
    /**
     * Battery display state from the last 0x82 notification: 1 when byte 6 is 1, 2 when byte 7 is
     * at most 10, otherwise 0. setState resets it to 0 each time it runs.
     */
    int BatteryType = 0;
    int BatteryNum = 0;
    /**
     * Static pause switch. While it is true, the heartbeat task skips its writes and notifyBind's
     * callback drops every notification. The firmware AP step sets it. onResume, the AP result
     * callback and every non-connected state clear it.
     */
    public static boolean isStopNotify = false;
    ListView lvHistory;
    TextView tvHistoryNull;
    /**
     * The module update's success callback sets this flag, so a disconnect while the module
     * restarts does not dismiss the update dialog. onSuccess clears it after 3 s.
     */
    boolean isSuccess = false;

    ZHFConnectAPUtils zhfConnectAPUtils = null;
    BlueToothUpdate blueToothUpdate;
    PromptUpdate promptUpdate;
    FirmwareUpdate firmwareUpdate;
    /**
     * Created on the first module install and then reused, so it keeps the RealMac and update
     * UUIDs it was first given.
     */
    BlueToothUpdateUtils blueToothUpdateUtils = null;
    ChooseList chooseList;
    /**
     * Parallel lists for the language chooser: names[i] is shown, and tags[i], 1 to 4, is the
     * value handed to setLanguageType for it.
     */
    ArrayList<String> names = new ArrayList<>();
    ArrayList<Object> tags = new ArrayList<>();
    /**
     * Language choice, read once in findView. setLanguageType compares the picked tag with it, so
     * choosing the current one does nothing.
     */
    int languageType = 0;
    /**
     * True while a silent update check is in flight. Update returns at once while it is set, for
     * both silent and manual calls, and the response handler clears it.
     */
    boolean isSilentCheckPending = false;
    /**
     * Gates the automatic module and firmware prompts for this process. It starts true and is set
     * false when the firmware step is closed, succeeds or is already up to date, or when either
     * cached update JSON is empty.
     */
    boolean isAPPStart = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DatabaseHelper.closeDatabase();
        // Loaded before findView because the listeners and setState there read its RealMac and
        // UUIDs.
        bluetoothDeviceUUID = BluetoothDeviceUUID.getBluetoothDeviceUUID(this);
        findView();

        // Silent check at start: no progress dialog, and on a network failure the version info
        // cached from the last successful check is used instead.
        Update(false);
    }

    private void findView() {
        // Every 200 ms, posts two BaseEventActivity events: -100 with the current connectType, and
        // 10 with the battery number and type. It starts at once, before the views and the device
        // listener are set up, and runs on the Timer's own thread.
        timerSend = new Timer();
        timerTaskSend = new TimerTask() {
            @Override
            public void run() {
                new BaseEventActivity(-100, connectType).post();
                new BaseEventActivity(10, BatteryNum, BatteryType).post();
            }
        };
        timerSend.schedule(timerTaskSend, 0, 200);
        ivState = findViewById(R.id.iv_main_state);
        ivMore = findViewById(R.id.iv_main_more);
        flMore = findViewById(R.id.fl_main_more);
        llMoreLogout = findViewById(R.id.ll_main_more_logout);
        llMoreCompare = findViewById(R.id.ll_main_more_compare);
        llMoreConnectMethod = findViewById(R.id.ll_main_more_connect_method);
        llMoreNew = findViewById(R.id.ll_main_more_new);
        ivMoreNew = findViewById(R.id.iv_main_more_new);
        llLanguage = findViewById(R.id.ll_main_more_language);
        tvLanguage = findViewById(R.id.tv_main_more_language);

        // The menu overlay starts hidden. Tapping the menu icon shows it, tapping the overlay
        // itself hides it, and each menu row hides it before acting.
        flMore.setVisibility(View.GONE);
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flMore.setVisibility(View.VISIBLE);
            }
        });

        flMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flMore.setVisibility(View.GONE);
            }
        });
        llMoreLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flMore.setVisibility(View.GONE);
                // On confirm, the main activity is removed through BaseActivityManager, the device
                // connection is torn down, the login is cleared, and the login screen opens.
                XFPrompt.ShowPopupWindow(ActivityMain.this, IdToString(R.string.确认注销账户), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BaseActivityManager.KillActivity(ActivityMain.class);
                        ZHFBlueToothUtils.destroyBlueTooth(bluetoothDeviceUUID.RealMac);
                        SaleUserIDTooth.LogOut(ActivityMain.this);
                        jumpActivity(ActivityLogin.class, null, true);
                    }
                }, null, false);
            }
        });
        llMoreCompare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The compare screen opens only while connectType is 1, that is, while the
                // heartbeat is running. In any other state a toast is shown and the menu stays
                // open.
                if (connectType == 1) {
                    flMore.setVisibility(View.GONE);
                    jumpActivity(ActivityCompare.class, null);
                } else {
                    ToastShow(R.string.请确定设备已连接);
                }
            }
        });
        llMoreConnectMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flMore.setVisibility(View.GONE);
                setConnnectMethod();
            }
        });
        llMoreNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flMore.setVisibility(View.GONE);
                Update(true);
            }
        });
        // Read here, before any language choice, so setLanguageType can tell a real change from
        // picking the current language.
        languageType = BaseActivityManager.getLanguageType(this);
        llLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flMore.setVisibility(View.GONE);
                initLanuage();
            }
        });

        xfBlueToothState = findViewById(R.id.xfbts_main);
        tvBatterylow = findViewById(R.id.tv_main_state_batterylow);

        flSearch = findViewById(R.id.fl_main_search);
        // Doctor accounts get no search entry, no user list link, and the DefineModel history
        // adapter. Other accounts get the search entry and the link, with the UserList adapter.
        if (SaleUserIDTooth.getIsDoctor(getApplicationContext())) {
            flSearch.setVisibility(View.GONE);
        } else {
            flSearch.setVisibility(View.VISIBLE);
        }
        llSearch = findViewById(R.id.ll_main_search);
        llSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flSearch.setVisibility(View.GONE);
                // The search entry is hidden while the dialog is open and shown again by
                // onDismiss. Picking a user opens ActivityUserIndex with it under the serialmodel
                // key.
                searchDialog = new SearchDialog(ActivityMain.this, new SearchDialogListener() {
                    @Override
                    public void onSelectModel(UserList userList) {
                        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
                        arrayMap.put("serialmodel", userList);
                        jumpActivity(ActivityUserIndex.class, arrayMap);
                    }

                    @Override
                    public void onDismiss() {
                        flSearch.setVisibility(View.VISIBLE);
                    }
                });
                searchDialog.show();
            }
        });
        llUserlist = findViewById(R.id.ll_main_userlist);
        llUserlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpActivity(ActivityUserList.class, null);
            }
        });
        if (SaleUserIDTooth.getIsDoctor(getApplicationContext())) {
            llUserlist.setVisibility(View.GONE);
        } else {
            llUserlist.setVisibility(View.VISIBLE);
        }

        lvHistory = findViewById(R.id.lv_main_history);
        tvHistoryNull = findViewById(R.id.tv_main_history_null);

        if (SaleUserIDTooth.getIsDoctor(getApplicationContext())) {
            lvHistory.setAdapter(doctorAdapter);
        } else {
            lvHistory.setAdapter(userAdapter);
        }

        llShootHistory = findViewById(R.id.ll_main_shoot_history);
        tvShootHistoryType = findViewById(R.id.tv_main_shoot_history_type);
        tvShootHistoryGoon = findViewById(R.id.tv_main_shoot_history_goon);
        ivShootHistoryClose = findViewById(R.id.iv_main_shoot_history_close);
        ivShootHistoryClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llShootHistory.setVisibility(View.GONE);
                // Removes every temp capture file that isHistoryShoot checks, both the single pair
                // and the ten full-face files. It then blanks the shoothistorybug key so the
                // banner stays hidden on later resumes.
                FileUtils.delete(ZHFFileUtils.ZHFTemp() + "singlergb");
                FileUtils.delete(ZHFFileUtils.ZHFTemp() + "singlepl");
                FileUtils.delete(ZHFFileUtils.ZHFTemp() + "foreheadrgb");
                FileUtils.delete(ZHFFileUtils.ZHFTemp() + "foreheadpl");
                FileUtils.delete(ZHFFileUtils.ZHFTemp() + "leftfacergb");
                FileUtils.delete(ZHFFileUtils.ZHFTemp() + "leftfacepl");
                FileUtils.delete(ZHFFileUtils.ZHFTemp() + "rightfacergb");
                FileUtils.delete(ZHFFileUtils.ZHFTemp() + "rightfacepl");
                FileUtils.delete(ZHFFileUtils.ZHFTemp() + "nosergb");
                FileUtils.delete(ZHFFileUtils.ZHFTemp() + "nosepl");
                FileUtils.delete(ZHFFileUtils.ZHFTemp() + "chinrgb");
                FileUtils.delete(ZHFFileUtils.ZHFTemp() + "chinpl");
                SPUtils.put(getApplicationContext(), "shoothistorybug", "");
            }
        });

        flConnectMethod = findViewById(R.id.fl_main_connect_method);
        llConnectMethodAP = findViewById(R.id.ll_main_connect_method_ap);
        llConnectMethodWifi = findViewById(R.id.ll_main_connect_method_wifi);
        tvConnectMethodDesc = findViewById(R.id.tv_main_connect_method_desc);
        tvConnectMethodOk = findViewById(R.id.tv_main_connect_method_ok);

        flConnectMethod.setVisibility(View.GONE);
        flConnectMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flConnectMethod.setVisibility(View.GONE);
            }
        });
        // The two options act as a radio pair through their selected state. Only the OK button
        // persists the choice.
        llConnectMethodAP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llConnectMethodAP.setSelected(true);
                llConnectMethodWifi.setSelected(false);
                tvConnectMethodDesc.setText(IdToString(R.string.热点模式介绍));
            }
        });
        llConnectMethodWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llConnectMethodAP.setSelected(false);
                llConnectMethodWifi.setSelected(true);
                tvConnectMethodDesc.setText(IdToString(R.string.WiFi模式介绍));
            }
        });
        tvConnectMethodOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flConnectMethod.setVisibility(View.GONE);
                // Stores true for AP mode. setConnnectMethod reads this key with true as its
                // default, so AP is preselected until WiFi is saved.
                SPUtils.put(getApplicationContext(), "ConnnectMethodIsAP", llConnectMethodAP.isSelected());
            }
        });

        // Registered before setState runs, since setState may start a search whose results arrive
        // through this listener.
        initDevice();

        // If Bluetooth is off, it is switched on, touches are locked, and setState waits 3 s for
        // the adapter. Otherwise the state is applied at once.
        if (!ZHFBlueToothUtils.isBluetoothOpened()) {
            isLockedTouch = true;
            ZHFBlueToothUtils.openBluetooth();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setState();
                    isLockedTouch = false;
                }
            }, 3000);
        } else {
            setState();
        }

    }

    /**
     * Opens the connection-method overlay preloaded with the saved choice, or AP when nothing has
     * been saved yet.
     */
    private void setConnnectMethod() {
        flConnectMethod.setVisibility(View.VISIBLE);
        boolean isAP = (boolean) SPUtils.get(getApplicationContext(), "ConnnectMethodIsAP", true);
        llConnectMethodAP.setSelected(isAP);
        llConnectMethodWifi.setSelected(!isAP);
        tvConnectMethodDesc.setText(isAP ? IdToString(R.string.热点模式介绍) : IdToString(R.string.WiFi模式介绍));
    }

    /**
     * Registers the callback set that drives connection: search results pick the device, connect
     * results collect the GATT UUIDs, and disconnects fall back to setState. Events 0, 3 and -100
     * call it again before rerunning setState.
     */
    private void initDevice() {
        ZHFBlueToothUtils.onBlueToothListener(new onBlueToothListener() {
            // Address matched in the current search. It stays empty until search state 3 finds the
            // device and is reset when state 0 arrives. It tells states 1 and 2 that a match is
            // already being connected.
            String realMac = "";

            @Override
            public void onStateChanged(boolean isOpen) {
            }

            @Override
            public void onSearch(int searchState, SearchResult device) {
                switch (searchState) {
                    case 0:
                        realMac = "";
                        break;
                    case 1:
                        // States 1 and 2 get the same handling. If the device is already
                        // connected, setState runs. Otherwise the state drops to 3 only when no
                        // match is known, meaning no stored RealMac or nothing matched in this
                        // search. With a match, the connect started by event 1 is left to finish.
                        if (!StringUtils.StringNotNull(bluetoothDeviceUUID.RealMac) ||
                                !ZHFBlueToothUtils.getBlueToothConnectStatus(bluetoothDeviceUUID.RealMac)) {
                            if (!StringUtils.StringNotNull(bluetoothDeviceUUID.RealMac) ||
                                    !StringUtils.StringNotNull(realMac)) {
                                connectType = 3;
                                setBlueToothConnectType(3);
                                setBlueToothImageViewType(3);
                            }
                        } else {
                            setState();
                        }
                        break;
                    case 2:
                        if (!StringUtils.StringNotNull(bluetoothDeviceUUID.RealMac) ||
                                !ZHFBlueToothUtils.getBlueToothConnectStatus(bluetoothDeviceUUID.RealMac)) {
                            if (!StringUtils.StringNotNull(bluetoothDeviceUUID.RealMac) ||
                                    !StringUtils.StringNotNull(realMac)) {
                                connectType = 3;
                                setBlueToothConnectType(3);
                                setBlueToothImageViewType(3);
                            }
                        } else {
                            setState();
                        }
                        break;
                    case 3:
                        // Names take the form "<name>!@<id>", and the id part must equal
                        // UnRealMac. "abc!@12" splits into "abc" and "12". A second "!@", or
                        // nothing after it, does not give two parts, so the result is skipped.
                        if (StringUtils.StringNotNull(device.getName()) && device.getName().contains("!@")) {
                            String[] nameParts = device.getName().split("!@");
                            if (nameParts.length == 2 && bluetoothDeviceUUID.UnRealMac.equals(nameParts[1])) {
                                // The search stops on the first match, and the address and name
                                // part are stored. A type 1 event then starts the connect from
                                // onReceiver on the main thread.
                                ZHFBlueToothUtils.stopSearchBlueTooth();
                                bluetoothDeviceUUID.RealMac = device.getAddress();
                                realMac = device.getAddress();
                                BluetoothDeviceUUID.setBluetoothDeviceUUIDRealName(getApplicationContext(), nameParts[0]);
                                BluetoothDeviceUUID.setBluetoothDeviceUUIDRealMac(getApplicationContext(), bluetoothDeviceUUID.RealMac);
                                new BaseEventActivityMain(null, 1).post();
                            }
                        }
                        break;
                }
            }

            @Override
            public void onConnectStatusChanged(String mac, boolean isConnected) {
                // A disconnect reruns setState only when no connect is in progress. During
                // connectRealDevice isConnect is true, and onConnectResponse handles the outcome.
                if (!isConnect) {
                    if (!isConnected) {
                        setState();
                    }
                }
            }

            @Override
            public void onConnectResponse(int code, BleGattProfile data) {
                // Code 0 is treated as success, as in the write callbacks further down.
                if (code == 0) {
                    int found = 0;
                    List<BleGattService> services = data.getServices();
                    // At least two services are needed. The last one is taken as the data service
                    // and the one before it as the update service. With services A, B, C, SERVICE
                    // is C and UPDATE_SERVICE is B.
                    if (services != null && services.size() > 1) {
                        BleGattService service = services.get(services.size() - 1);
                        BleGattService updateService = services.get(services.size() - 2);
                        bluetoothDeviceUUID.SERVICE = service.getUUID();
                        bluetoothDeviceUUID.UPDATE_SERVICE = updateService.getUUID();
                        // found reaches 5 only with one point for the service pair plus exactly
                        // one write and one notify in the data service and one of each in the
                        // update service. Two data characteristics whose UUIDs end in 1 would give
                        // 6, which takes the failure path.
                        found++;
                        List<BleGattCharacter> characters = service.getCharacters();
                        List<BleGattCharacter> updatecharacters = updateService.getCharacters();
                        if (characters != null && characters.size() > 0) {
                            for (BleGattCharacter character : characters) {
                                // Property 12 is the write and write-without-response bits
                                // together, so only a characteristic with exactly that value is
                                // taken as the data write. Any other characteristic whose UUID
                                // string ends in 1 becomes the notify.
                                if (character.getProperty() == 12) {
                                    found++;
                                    bluetoothDeviceUUID.CHARACTER_WRITE = character.getUuid();
                                } else {
                                    if (character.getUuid().toString().endsWith("1")) {
                                        found++;
                                        bluetoothDeviceUUID.CHARACTER_NOTIFY = character.getUuid();
                                    }
                                }
                            }
                        }
                        if (updatecharacters != null && updatecharacters.size() > 0) {
                            boolean hasUpdateWrite = false, hasUpdateNotify = false;
                            for (BleGattCharacter character : updatecharacters) {
                                // The first characteristic with property 4 (WRITE_NO_RESPONSE)
                                // becomes the update write. The first other one becomes the update
                                // notify. Later ones are skipped by the hasUpdateWrite and hasUpdateNotify latches.
                                if (character.getProperty() == 4 && !hasUpdateWrite) {
                                    found++;
                                    hasUpdateWrite = true;
                                    bluetoothDeviceUUID.UPDATE_WRITE = character.getUuid();
                                } else {
                                    if (!hasUpdateNotify) {
                                        found++;
                                        hasUpdateNotify = true;
                                        bluetoothDeviceUUID.UPDATE_NOTIFY = character.getUuid();
                                    }
                                }
                            }
                        }
                        if (found == 5) {
                            // All six UUIDs are persisted. isConnect is then cleared so setState
                            // treats the live connection normally and starts the heartbeat.
                            BluetoothDeviceUUID.setBluetoothDeviceUUIDSERVICE(getApplicationContext(), bluetoothDeviceUUID.SERVICE);
                            BluetoothDeviceUUID.setBluetoothDeviceUUIDCHARACTER_WRITE(getApplicationContext(), bluetoothDeviceUUID.CHARACTER_WRITE);
                            BluetoothDeviceUUID.setBluetoothDeviceUUIDCHARACTER_NOTIFY(getApplicationContext(), bluetoothDeviceUUID.CHARACTER_NOTIFY);
                            BluetoothDeviceUUID.setBluetoothDeviceUUIDUPDATE_SERVICE(getApplicationContext(), bluetoothDeviceUUID.UPDATE_SERVICE);
                            BluetoothDeviceUUID.setBluetoothDeviceUUIDUPDATE_WRITE(getApplicationContext(), bluetoothDeviceUUID.UPDATE_WRITE);
                            BluetoothDeviceUUID.setBluetoothDeviceUUIDUPDATE_NOTIFY(getApplicationContext(), bluetoothDeviceUUID.UPDATE_NOTIFY);
                            isConnect = false;
                            setState();
                        } else {
                            try {
                                // This failure path disconnects and locks touches for 1.5 s, then
                                // clears isConnect and reruns setState. setState finds no
                                // connection and searches again.
                                ZHFBlueToothUtils.disconnectBlueTooth(bluetoothDeviceUUID.RealMac);
                            } catch (Exception e) {
                            }
                            // Unlike the other failure paths, this one also drops the phone's cached
                            // services of the device before the delayed retry, which searches
                            // again with Bluetooth left on.
                            ZHFBlueToothUtils.refreshCacheBlueTooth(bluetoothDeviceUUID.RealMac);
                            isLockedTouch = true;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isLockedTouch = false;
                                    isConnect = false;
                                    setState();
                                }
                            }, 1500);
                        }
                    } else {
                        // Fewer than two services, or none, takes the same disconnect and delayed
                        // retry as a failed connect.
                        try {
                            ZHFBlueToothUtils.disconnectBlueTooth(bluetoothDeviceUUID.RealMac);
                        } catch (Exception e) {
                        }
                        isLockedTouch = true;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLockedTouch = false;
                                isConnect = false;
                                setState();
                            }
                        }, 1500);
                    }
                } else {
                    // A non-zero connect code takes the same disconnect, 1.5 s lock and retry
                    // through setState.
                    try {
                        ZHFBlueToothUtils.disconnectBlueTooth(bluetoothDeviceUUID.RealMac);
                    } catch (Exception e) {
                    }
                    isLockedTouch = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isLockedTouch = false;
                            isConnect = false;
                            setState();
                        }
                    }, 1500);
                }
            }
        });
    }

    /**
     * Type 0 leaves the status icon untappable. Every other type makes it open the device detail
     * screen.
     */
    private void setBlueToothConnectType(int type) {
        xfBlueToothState.setBlueToothConnectType(type);
        ivState.setOnClickListener(null);
        if (type != 0) {
            ivState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    jumpActivity(ActivityDeviceDetail.class, null);
                }
            });
        }
    }

    /**
     * Draws the status icon for a connection type. Types 0, 2 and 3 share one reset: an unfinished
     * module update dialog is closed with its updater, and the firmware dialog is closed only
     * while isAPPStart holds. The version flags are also cleared so the next connection asks for
     * versions again.
     */
    private void setBlueToothImageViewType(int type) {
        tvBatterylow.setVisibility(View.GONE);
        // The battery type and number are passed to the state view for every connection type,
        // before the branch on type.
        xfBlueToothState.setBlueToothBatteryType(BatteryType, BatteryNum);
        switch (type) {
            case 0:
                // isSuccess keeps the dialog open while a finished module update restarts the
                // device.
                if (blueToothUpdate != null && blueToothUpdate.isShowing() && !isSuccess) {
                    blueToothUpdate.dismiss();
                    if (blueToothUpdateUtils != null) {
                        blueToothUpdateUtils.close();
                    }
                }
                if (isAPPStart) {
                    if (firmwareUpdate != null && firmwareUpdate.isShowing()) {
                        firmwareUpdate.dismiss();
                    }
                }
                isStopNotify = false;
                getUpdateDetail = false;
                isSendOV = false;
                isSendUpdate = false;
                GlideUtils.loadReSourcefitCenter(this, ivState, R.mipmap.main_unbind);
                break;
            case 1:
                // The connected icon depends on BatteryType. Values 1 and 2 each have their own
                // image, and 2 also shows the low-battery text.
                if (BatteryType == 1) {
                    GlideUtils.loadReSourcefitCenter(this, ivState, R.mipmap.main_power_on);
                } else if (BatteryType == 2) {
                    tvBatterylow.setVisibility(View.VISIBLE);
                    GlideUtils.loadReSourcefitCenter(this, ivState, R.mipmap.main_buttery_low);
                } else {
                    GlideUtils.loadReSourcefitCenter(this, ivState, R.mipmap.main_bind);
                }
                break;
            case 2:
                if (blueToothUpdate != null && blueToothUpdate.isShowing() && !isSuccess) {
                    blueToothUpdate.dismiss();
                    if (blueToothUpdateUtils != null) {
                        blueToothUpdateUtils.close();
                    }
                }
                if (isAPPStart) {
                    if (firmwareUpdate != null && firmwareUpdate.isShowing()) {
                        firmwareUpdate.dismiss();
                    }
                }
                isStopNotify = false;
                getUpdateDetail = false;
                isSendOV = false;
                isSendUpdate = false;
                GlideUtils.loadReSourcefitCenter(this, ivState, R.mipmap.main_unbind);
                break;
            case 3:
                if (blueToothUpdate != null && blueToothUpdate.isShowing() && !isSuccess) {
                    blueToothUpdate.dismiss();
                    if (blueToothUpdateUtils != null) {
                        blueToothUpdateUtils.close();
                    }
                }
                if (isAPPStart) {
                    if (firmwareUpdate != null && firmwareUpdate.isShowing()) {
                        firmwareUpdate.dismiss();
                    }
                }
                isStopNotify = false;
                getUpdateDetail = false;
                isSendOV = false;
                isSendUpdate = false;
                GlideUtils.loadReSourcefitCenter(this, ivState, R.mipmap.main_unbind);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the pause switch on every return to this screen, so a pause set by the firmware
        // AP step does not outlive it.
        isStopNotify = false;
        if (SaleUserIDTooth.getIsDoctor(getApplicationContext())) {
            // Lists are reloaded from storage on each resume so records added or deleted on other
            // screens show up. The empty text follows the new size.
            defineModels = DefineModel.getBeans(this);
            if (defineModels.size() > 0) {
                tvHistoryNull.setVisibility(View.GONE);
            } else {
                tvHistoryNull.setVisibility(View.VISIBLE);
            }
            doctorAdapter.notifyDataSetChanged();
        } else {
            users = UserList.getBeans(this);
            if (users.size() > 0) {
                tvHistoryNull.setVisibility(View.GONE);
            } else {
                tvHistoryNull.setVisibility(View.VISIBLE);
            }
            userAdapter.notifyDataSetChanged();
        }

        // Both checks read stored values only: one for the unfinished-capture banner and one for
        // the new-version badge.
        isHistoryShoot();
        isNew();
    }

    /**
     * Shows the new-version badge when the stored server version code is above the installed one.
     * With nothing stored, the default is the installed code itself, so the badge stays off.
     */
    private void isNew() {
        int code = (int) SPUtils.get(getApplicationContext(), "VersionInfoBeanVerCode", AppUtils.getVersionCode(getApplicationContext()));
        if (code > AppUtils.getVersionCode(getApplicationContext())) {
            ivMore.setSelected(true);
            ivMoreNew.setSelected(true);
        } else {
            ivMore.setSelected(false);
            ivMoreNew.setSelected(false);
        }
    }

    /**
     * Asks the server for version info. isShowDialog true is the manual menu check, with a
     * progress dialog and toasts. False is the silent start-up check, which falls back to cached
     * data on failure.
     */
    private void Update(final boolean isShowDialog) {
        if (isSilentCheckPending) {
            return;
        }
        // A manual check returns if its dialog is already up. A silent one marks itself pending so
        // later calls are dropped until the response arrives.
        if (isShowDialog) {
            if (xfWhiteProgressDialog != null && xfWhiteProgressDialog.isShowing()) {
                return;
            }
            xfWhiteProgressDialog = new XFWhiteProgressDialog(this);
            xfWhiteProgressDialog.setText(IdToString(R.string.检测中));
            xfWhiteProgressDialog.setCancelable(false);
            xfWhiteProgressDialog.show();
        } else {
            isSilentCheckPending = true;
        }
        final ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        String url = HttpAddress.A_APP检查更新;
        ESHandler handler = new ESHandler<VersionInfoBean>() {
            @Override
            public void handleMessage(final HttpResult<VersionInfoBean> result) {
                super.handleMessage(result);
                if (xfWhiteProgressDialog != null && xfWhiteProgressDialog.isShowing()) {
                    xfWhiteProgressDialog.dismiss();
                    xfWhiteProgressDialog = null;
                }
                // Cleared in every response so the next check can run.
                isSilentCheckPending = false;
                if (result.Success) {
                    Gson gson = new Gson();
                    try {
                        // The module and firmware entries are stored as JSON under separate keys
                        // in separate try blocks, so a failure on one does not stop the other.
                        // showUpdateBlueTooth and showUpdatefirmware read these keys.
                        String lanya = gson.toJson(result.Data.LanYa);
                        SPUtils.put(ActivityMain.this, "updatelanya", lanya);
                    } catch (Exception e) {
                    }
                    try {
                        String wifi = gson.toJson(result.Data.Wifi);
                        SPUtils.put(ActivityMain.this, "updatewifi", wifi);
                    } catch (Exception e) {
                    }
                    // Codes 302, 303 and 304 open the app update prompt. Any other success code
                    // toasts only for a manual check and goes straight to the module check.
                    if (result.Code == 302 || result.Code == 303 || result.Code == 304) {
                        UpdateVersionInfo(result.Code, result.Data);
                    } else {
                        if (isShowDialog) {
                            ToastShow(result.Message);
                        }
                        showUpdateBlueTooth();
                    }
                } else {
                    if (isShowDialog) {
                        ToastShow(result.Message);
                    } else {
                        // A failed silent check falls back to the version info stored by the last
                        // successful check.
                        UpdateVersionInfoLocal();
                    }
                }
            }
        };
        // The progress dialog is passed to HttpUtils only for manual checks. Silent checks pass
        // null.
        XFWhiteProgressDialog progressDialog = null;
        if (isShowDialog) {
            progressDialog = xfWhiteProgressDialog;
        }
        new HttpUtils<>(this, url, arrayMap, VersionInfoBean.class, handler, progressDialog).Start();
    }

    /**
     * Shows the app update prompt and caches the version fields, including upcode, for
     * UpdateVersionInfoLocal and isNew. The download is saved as xf plus VerCode plus .apk, so
     * VerCode 25 gives xf25.apk.
     */
    private void UpdateVersionInfo(int upcode, VersionInfoBean versionInfoBean) {
        // For 304 the prompt gets null as its last listener, so the module check is not chained
        // from it. For 302 and 303 that listener calls showUpdateBlueTooth.
        if (upcode == 304) {
            promptUpdate = new PromptUpdate(this);
            promptUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UpdateChecker.getInstance().startUpdate(ActivityMain.this, versionInfoBean.Url, "xf" + versionInfoBean.VerCode + ".apk", promptUpdate);
                }
            }, versionInfoBean.VerName, versionInfoBean.Description, null);
            promptUpdate.show();
        } else {
            promptUpdate = new PromptUpdate(this);
            promptUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UpdateChecker.getInstance().startUpdate(ActivityMain.this, versionInfoBean.Url, "xf" + versionInfoBean.VerCode + ".apk", promptUpdate);
                }
            }, versionInfoBean.VerName, versionInfoBean.Description, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUpdateBlueTooth();
                }
            });
            promptUpdate.show();
        }

        // Stored after the prompt is shown. isNew then reads VerCode back to light the badge.
        SPUtils.put(getApplicationContext(), "VersionInfoBeanVerCode", versionInfoBean.VerCode);
        SPUtils.put(getApplicationContext(), "VersionInfoBeanVerName", versionInfoBean.VerName);
        SPUtils.put(getApplicationContext(), "VersionInfoBeanDescription", versionInfoBean.Description);
        SPUtils.put(getApplicationContext(), "VersionInfoBeanUrl", versionInfoBean.Url);
        SPUtils.put(getApplicationContext(), "VersionInfoBeanupCode", upcode);

        isNew();
    }

    /**
     * Rebuilds the app prompt from cache when the server is unreachable, and only when the cached
     * code is above the installed one. Upcode 304 and 303 reopen the prompt as UpdateVersionInfo
     * does. Any other stored upcode, including 302 and the default 301, goes straight to the
     * module check.
     */
    private void UpdateVersionInfoLocal() {
        int code = (int) SPUtils.get(getApplicationContext(), "VersionInfoBeanVerCode", AppUtils.getVersionCode(getApplicationContext()));
        if (code > AppUtils.getVersionCode(getApplicationContext())) {
            final String Description = (String) SPUtils.get(getApplicationContext(), "VersionInfoBeanDescription", "");
            final String Url = (String) SPUtils.get(getApplicationContext(), "VersionInfoBeanUrl", "");
            final String VerName = (String) SPUtils.get(getApplicationContext(), "VersionInfoBeanVerName", "");
            int upcode = (int) SPUtils.get(getApplicationContext(), "VersionInfoBeanupCode", 301);
            if (upcode == 304) {
                promptUpdate = new PromptUpdate(this);
                promptUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The file name here uses the cached code, which matches the name
                        // UpdateVersionInfo gives the same version.
                        UpdateChecker.getInstance().startUpdate(ActivityMain.this, Url, "xf" + code + ".apk", promptUpdate);
                    }
                }, VerName, Description, null);
                promptUpdate.show();
            } else if (upcode == 303) {
                promptUpdate = new PromptUpdate(this);
                promptUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UpdateChecker.getInstance().startUpdate(ActivityMain.this, Url, "xf" + code + ".apk", promptUpdate);
                    }
                }, VerName, Description, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showUpdateBlueTooth();
                    }
                });
                promptUpdate.show();
            } else {
                showUpdateBlueTooth();
            }
        } else {
            showUpdateBlueTooth();
        }
    }

    /**
     * Offers a module update after the device versions arrive. It returns early unless isAPPStart
     * and getUpdateDetail are set, connectType is 1, and no prompt, firmware or module dialog is
     * showing. The heartbeat calls it every tick, so these guards keep it from stacking dialogs.
     */
    private void showUpdateBlueTooth() {
        if (!isAPPStart) {
            return;
        }
        if (!getUpdateDetail) {
            return;
        }
        if (connectType != 1) {
            return;
        }
        if (promptUpdate != null && promptUpdate.isShowing()) {
            return;
        }
        if (firmwareUpdate != null && firmwareUpdate.isShowing()) {
            return;
        }
        if (blueToothUpdate != null && blueToothUpdate.isShowing()) {
            return;
        }
        String lanya = (String) SPUtils.get(this, "updatelanya", "");
        if (StringUtils.StringNotNull(lanya)) {
            Gson gson = new Gson();
            final VersionBFBean lanyaUpdate = gson.fromJson(lanya, VersionBFBean.class);
            // Device module version, stored from the 0x8E notification under UnRealMac. It is 0
            // when none has arrived, so any positive prompt version shows the dialog.
            int vercode = (int) SPUtils.get(this, bluetoothDeviceUUID.UnRealMac + "lanyaversion", 0);
            // Example: with stored 10203 and PromptUpdateVersion 10300, the dialog is shown. With
            // a prompt version of 10203 or lower, the code moves on to the firmware check. The
            // dialog is marked mandatory when MustUpdateVersion is above the stored value.
            if (lanyaUpdate.PromptUpdateVersion <= vercode) {
                showUpdatefirmware();
                return;
            }
            blueToothUpdate = new BlueToothUpdate(this);
            blueToothUpdate.show();
            blueToothUpdate.setData(lanyaUpdate.VerName, lanyaUpdate.Description, lanyaUpdate.Url, lanyaUpdate.MustUpdateVersion > vercode, new BlueToothUpdateListener() {
                @Override
                public void onFail() {
                }

                @Override
                public void onClose() {
                    blueToothUpdate.dismiss();
                    showUpdatefirmware();
                }

                @Override
                public void onSuccess() {
                    // Dismissed on the main looper after 3 s. isSuccess is cleared there so later
                    // disconnects close the dialog as usual.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isSuccess = false;
                            blueToothUpdate.dismiss();
                        }
                    }, 3000);
                }

                @Override
                public void onInstall(String data) {
                    // Built once with the update service UUIDs found at connect time. Each updater
                    // callback goes through runOnUiThread before touching the dialog.
                    if (blueToothUpdateUtils == null) {
                        blueToothUpdateUtils = new BlueToothUpdateUtils();
                        blueToothUpdateUtils.init(ActivityMain.this, data, bluetoothDeviceUUID.RealMac,
                                bluetoothDeviceUUID.UPDATE_SERVICE, bluetoothDeviceUUID.UPDATE_WRITE, bluetoothDeviceUUID.UPDATE_NOTIFY);
                    }
                    blueToothUpdateUtils.startUpdate(new BlueToothUpdateUtilsListener() {
                        @Override
                        public void success() {
                            isSuccess = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    blueToothUpdate.setType(4);
                                }
                            });
                        }

                        @Override
                        public void restart() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    blueToothUpdate.setType(6);
                                }
                            });
                        }

                        @Override
                        public void fail() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    blueToothUpdate.setType(5);
                                }
                            });
                        }

                        @Override
                        public void progress(final int progress) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    blueToothUpdate.setInstallProgress(progress);
                                }
                            });
                        }
                    });
                }
            });
        } else {
            // With no cached module entry, the automatic prompts stop for this run and the
            // firmware step is not reached.
            isAPPStart = false;
        }
    }

    /**
     * Offers a firmware update. It returns unless connectType is 1 and the firmware dialog is not
     * already showing. The version test matches the module step but uses the firmwareversion key.
     * The AP step goes through zhfConnectAPUtils, and onInstall sends an IPv4 address and port
     * over the BLE write characteristic.
     */
    private void showUpdatefirmware() {
        if (connectType != 1) {
            return;
        }
        if (firmwareUpdate != null && firmwareUpdate.isShowing()) {
            return;
        }
        String wifi = (String) SPUtils.get(this, "updatewifi", "");
        if (StringUtils.StringNotNull(wifi)) {
            Gson gson = new Gson();
            final VersionBFBean wifiUpdate = gson.fromJson(wifi, VersionBFBean.class);
            int vercode = (int) SPUtils.get(this, bluetoothDeviceUUID.UnRealMac + "firmwareversion", 0);
            // When the firmware is already at or above the prompt version, prompts end for this
            // run.
            if (wifiUpdate.PromptUpdateVersion <= vercode) {
                isAPPStart = false;
                return;
            }
            // Created once per activity with the data service UUIDs, and released in onDestroy.
            if (zhfConnectAPUtils == null) {
                zhfConnectAPUtils = new ZHFConnectAPUtils();
                zhfConnectAPUtils.canUse(this, bluetoothDeviceUUID.RealMac, bluetoothDeviceUUID.SERVICE, bluetoothDeviceUUID.CHARACTER_WRITE,
                        bluetoothDeviceUUID.CHARACTER_NOTIFY, new onConnectAPListener() {
                            @Override
                            public void onConnectWifi(boolean isOpen, final String ipArress) {
                                isStopNotify = false;
                                // isApConnect limits this to one result per onConnectAP tap. The
                                // dialog change is posted to the main looper.
                                if (isApConnect) {
                                    if (isOpen) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                firmwareUpdate.setType(5, ipArress);
                                            }
                                        });
                                    } else {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                firmwareUpdate.setType(42, "");
                                            }
                                        });
                                    }

                                    isApConnect = false;
                                }
                            }
                        });
            }

            // The dialog and its listener are built on first use and reused afterwards, so setData
            // runs only with the first cached entry.
            if (firmwareUpdate == null) {
                firmwareUpdate = new FirmwareUpdate(this);
                firmwareUpdate.setData(wifiUpdate.VerName, wifiUpdate.Description, wifiUpdate.Url, wifiUpdate.MustUpdateVersion > vercode, new FirmwareUpdateListener() {
                    @Override
                    public void onFail() {
                    }

                    @Override
                    public void onClose() {
                        isAPPStart = false;
                        firmwareUpdate.dismiss();
                    }

                    @Override
                    public void onConnectAP() {
                        // Pauses heartbeat and notification handling in this activity while
                        // zhfConnectAPUtils uses the same device, then asks it for the WiFi state.
                        // onConnectWifi ends the pause.
                        isApConnect = true;
                        isStopNotify = true;
                        zhfConnectAPUtils.init();
                        zhfConnectAPUtils.queryWifiState();
                    }

                    @Override
                    public void onSuccess() {
                        // A finished firmware update ends the automatic prompts and clears the
                        // version flags so the device is queried again. The dialog closes 3 s
                        // later.
                        isAPPStart = false;
                        getUpdateDetail = false;
                        isSendOV = false;
                        isSendUpdate = false;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                firmwareUpdate.dismiss();
                            }
                        }, 3000);
                    }

                    @Override
                    public void onAccept() {
                        // Drops any pending 10 s or 20 s fallback on handlerFirmware.
                        handlerFirmware.removeCallbacksAndMessages(null);
                    }

                    @Override
                    public void progress(int progress) {

                    }

                    @Override
                    public void onInstall(String ipv4, int port) {
                        // Resolves the address to bytes. A dotted address a.b.c.d gives bytes a,
                        // b, c, d. A name that cannot be resolved moves the dialog to type 7 at
                        // once, and nothing is written.
                        byte[] ipbytes;
                        try {
                            InetAddress ipAddress = InetAddress.getByName(ipv4);
                            byte[] ipAddr = ipAddress.getAddress();
                            ipbytes = new byte[4];
                            ipbytes[0] = ipAddr[0];
                            ipbytes[1] = ipAddr[1];
                            ipbytes[2] = ipAddr[2];
                            ipbytes[3] = ipAddr[3];
                        } catch (UnknownHostException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    firmwareUpdate.setType(7, "");
                                }
                            });
                            return;
                        }
                        // A 10 s fallback to type 7 is armed before the write. A successful write
                        // re-arms it and a failed one moves to type 7 at once. onAccept, or a 0x8F
                        // notification, replaces it.
                        handlerFirmware.removeCallbacksAndMessages(null);
                        handlerFirmware.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                firmwareUpdate.setType(7, "");
                            }
                        }, 10000);
                        // The first six bytes follow the heartbeat frame except byte 1, which is
                        // 15. The IPv4 bytes go in 6 to 9, and the port goes big-endian in 10 and
                        // 11: port 8080 is 0x1F90, giving 0x1F then 0x90.
                        byte[] bytes = new byte[20];
                        bytes[0] = (byte) 0xab;
                        bytes[1] = 15;
                        bytes[2] = 1;
                        bytes[3] = 1;
                        bytes[4] = 1;
                        bytes[5] = 0;
                        bytes[6] = ipbytes[0];
                        bytes[7] = ipbytes[1];
                        bytes[8] = ipbytes[2];
                        bytes[9] = ipbytes[3];
                        bytes[10] = (byte) ((port >> 8) & 0xFF);
                        bytes[11] = (byte) (port & 0xFF);
                        ZHFBlueToothUtils.writeBlueTooth(bluetoothDeviceUUID.RealMac, bluetoothDeviceUUID.SERVICE, bluetoothDeviceUUID.CHARACTER_WRITE,
                                bytes, new BleWriteResponse() {
                                    @Override
                                    public void onResponse(int code) {
                                        // Results that arrive once the activity is finishing are
                                        // ignored.
                                        if (!isFinishing()) {
                                            if (code == 0) {
                                                handlerFirmware.removeCallbacksAndMessages(null);
                                                handlerFirmware.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        firmwareUpdate.setType(7, "");
                                                    }
                                                }, 10000);
                                            } else {
                                                firmwareUpdate.setType(7, "");
                                            }
                                        }
                                    }
                                });
                    }
                });
            }
            // show runs every time this point is reached, and setType 1 puts a reused dialog back
            // to type 1.
            firmwareUpdate.show();
            firmwareUpdate.setType(1, "");
        } else {
            isAPPStart = false;
        }
    }

    /**
     * Offers to resume an unfinished capture. The shoothistorybug value must have three numeric
     * parts joined by @: type, then gender, then age. "1@0@30" is a full-face capture with five
     * pairs of files, and any other type is a single pair. A missing file, wrong part count or
     * parse error leaves the banner hidden.
     */
    private void isHistoryShoot() {
        llShootHistory.setVisibility(View.GONE);
        String shootType = (String) SPUtils.get(getApplicationContext(), "shoothistorybug", "");
        if (StringUtils.StringNotNull(shootType)) {
            try {
                String[] types = shootType.split("@");
                if (types.length == 3) {
                    int type = Integer.valueOf(types[0]), GenderType = Integer.valueOf(types[1]), AgeType = Integer.valueOf(types[2]);
                    ArrayMap<String, Object> arrayMap = new ArrayMap<>();
                    arrayMap.put("type", type);
                    arrayMap.put("Gender", GenderType);
                    arrayMap.put("Age", AgeType);
                    if (type == 1) {
                        ArrayList<ShootPhoto> shootPhotosAll = new ArrayList<>();
                        // All ten files must exist. One missing file returns with the banner still
                        // hidden from the first line of the method.
                        if (!FileUtils.exist(ZHFFileUtils.ZHFTemp() + "foreheadrgb") || !FileUtils.exist(ZHFFileUtils.ZHFTemp() + "foreheadpl") ||
                                !FileUtils.exist(ZHFFileUtils.ZHFTemp() + "leftfacergb") || !FileUtils.exist(ZHFFileUtils.ZHFTemp() + "leftfacepl") ||
                                !FileUtils.exist(ZHFFileUtils.ZHFTemp() + "rightfacergb") || !FileUtils.exist(ZHFFileUtils.ZHFTemp() + "rightfacepl") ||
                                !FileUtils.exist(ZHFFileUtils.ZHFTemp() + "nosergb") || !FileUtils.exist(ZHFFileUtils.ZHFTemp() + "nosepl") ||
                                !FileUtils.exist(ZHFFileUtils.ZHFTemp() + "chinrgb") || !FileUtils.exist(ZHFFileUtils.ZHFTemp() + "chinpl")) {
                            return;
                        }

                        ShootPhoto shootPhoto = new ShootPhoto();
                        shootPhoto.picRgb = ZHFFileUtils.ZHFTemp() + "foreheadrgb";
                        shootPhoto.picPl = ZHFFileUtils.ZHFTemp() + "foreheadpl";
                        shootPhotosAll.add(shootPhoto);

                        shootPhoto = new ShootPhoto();
                        shootPhoto.picRgb = ZHFFileUtils.ZHFTemp() + "leftfacergb";
                        shootPhoto.picPl = ZHFFileUtils.ZHFTemp() + "leftfacepl";
                        shootPhotosAll.add(shootPhoto);

                        shootPhoto = new ShootPhoto();
                        shootPhoto.picRgb = ZHFFileUtils.ZHFTemp() + "rightfacergb";
                        shootPhoto.picPl = ZHFFileUtils.ZHFTemp() + "rightfacepl";
                        shootPhotosAll.add(shootPhoto);

                        shootPhoto = new ShootPhoto();
                        shootPhoto.picRgb = ZHFFileUtils.ZHFTemp() + "nosergb";
                        shootPhoto.picPl = ZHFFileUtils.ZHFTemp() + "nosepl";
                        shootPhotosAll.add(shootPhoto);

                        shootPhoto = new ShootPhoto();
                        shootPhoto.picRgb = ZHFFileUtils.ZHFTemp() + "chinrgb";
                        shootPhoto.picPl = ZHFFileUtils.ZHFTemp() + "chinpl";
                        shootPhotosAll.add(shootPhoto);

                        // The full-face case passes a list of five ShootPhoto items under
                        // serialmodel, and the single case passes one ShootPhoto, along with type,
                        // Gender and Age.
                        arrayMap.put("serialmodel", shootPhotosAll);
                        tvShootHistoryType.setText(IdToString(R.string.全脸检测));
                    } else {
                        if (!FileUtils.exist(ZHFFileUtils.ZHFTemp() + "singlergb") || !FileUtils.exist(ZHFFileUtils.ZHFTemp() + "singlepl")) {
                            return;
                        }
                        ShootPhoto shootPhoto = new ShootPhoto();
                        shootPhoto.picRgb = ZHFFileUtils.ZHFTemp() + "singlergb";
                        shootPhoto.picPl = ZHFFileUtils.ZHFTemp() + "singlepl";

                        arrayMap.put("serialmodel", shootPhoto);
                        tvShootHistoryType.setText(IdToString(R.string.单点检测));
                    }
                    // The listener captures this arrayMap. Each resume that reaches here sets a
                    // new listener built from the current value and files.
                    tvShootHistoryGoon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            jumpActivity(ActivityShootUpLoad.class, arrayMap);
                        }
                    });
                    llShootHistory.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Adapter over the users field. The divider under the last row is hidden.
     */
    public class UserAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int i) {
            return users.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.adapter_userlist, null);
                holder = new ViewHolder();
                holder.tvName = view.findViewById(R.id.tv_auserlist);
                holder.vLine = view.findViewById(R.id.v_auserlist);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The divider is reset to visible first because a recycled row may carry the hidden
            // state from an earlier last row.
            holder.vLine.setVisibility(View.VISIBLE);
            if (i == users.size() - 1) {
                holder.vLine.setVisibility(View.GONE);
            }
            final UserList model = users.get(i);
            holder.tvName.setText(model.Name);
            holder.tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayMap<String, Object> arrayMap = new ArrayMap<>();
                    arrayMap.put("serialmodel", model);
                    jumpActivity(ActivityUserIndex.class, arrayMap);
                    // The record is saved with the current time after ActivityUserIndex is
                    // started. onResume reloads users from storage afterwards.
                    model.save(ActivityMain.this, System.currentTimeMillis());
                }
            });
            return view;
        }

        class ViewHolder {
            TextView tvName;
            View vLine;
        }
    }

    /**
     * Adapter over defineModels. A tap opens a record only when all ten of its image files exist,
     * and a long press deletes one after a confirm.
     */
    public class DoctorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return defineModels.size();
        }

        @Override
        public Object getItem(int i) {
            return defineModels.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.adapter_doctorlist, null);
                holder = new ViewHolder();
                holder.ll = view.findViewById(R.id.ll_adoctorlist);
                holder.tvTime = view.findViewById(R.id.tv_adoctorlist_time);
                holder.tvStatus = view.findViewById(R.id.tv_adoctorlist_status);
                holder.vLine = view.findViewById(R.id.v_adoctorlist);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.vLine.setVisibility(View.VISIBLE);
            if (i == defineModels.size() - 1) {
                holder.vLine.setVisibility(View.GONE);
            }
            final DefineModel model = defineModels.get(i);
            holder.tvTime.setText(TimeUtils.TimeReversal(model.time));
            // Status 1 and 0 each get their own label. Any other value shows an empty label.
            if (model.status == 1) {
                holder.tvStatus.setText(IdToString(R.string.已上传));
            } else if (model.status == 0) {
                holder.tvStatus.setText(IdToString(R.string.未上传));
            } else {
                holder.tvStatus.setText("");
            }
            holder.ll.setOnClickListener(new View.OnClickListener() {
                int existingFiles = 0;

                @Override
                public void onClick(View view) {
                    // Counts existing files pair by pair and stops at the first missing one. Only
                    // a five-item array with all ten files reaches 10. A missing rgb file in the
                    // third pair stops the count at 4, and an empty images string leaves it at 0.
                    existingFiles = 0;
                    if (StringUtils.StringNotNull(model.images)) {
                        Gson gson = new Gson();
                        ShootPhoto[] shootPhotos = gson.fromJson(model.images, ShootPhoto[].class);
                        if (shootPhotos != null && shootPhotos.length == 5) {
                            for (int i = 0; i < shootPhotos.length; i++) {
                                if (FileUtils.exist(shootPhotos[i].picRgb)) {
                                    existingFiles++;
                                } else {
                                    break;
                                }
                                if (FileUtils.exist(shootPhotos[i].picPl)) {
                                    existingFiles++;
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                    // Any record short of 10 files is deleted without a prompt, and the list is
                    // reloaded instead of opening it.
                    if (existingFiles != 10) {
                        DefineModel.delete(getApplicationContext(), model.time);
                        defineModels = DefineModel.getBeans(ActivityMain.this);
                        if (defineModels.size() > 0) {
                            tvHistoryNull.setVisibility(View.GONE);
                        } else {
                            tvHistoryNull.setVisibility(View.VISIBLE);
                        }
                        doctorAdapter.notifyDataSetChanged();
                    } else {
                        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
                        arrayMap.put("serialmodel", model);
                        jumpActivity(ActivityDefine.class, arrayMap);
                    }
                }
            });
            holder.ll.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    XFPrompt.ShowPopupWindow(ActivityMain.this, IdToString(R.string.确认删除), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Files are removed only when images parses to exactly five items. The
                            // record itself is deleted either way.
                            if (StringUtils.StringNotNull(model.images)) {
                                Gson gson = new Gson();
                                ShootPhoto[] shootPhotos = gson.fromJson(model.images, ShootPhoto[].class);
                                if (shootPhotos != null && shootPhotos.length == 5) {
                                    for (int i = 0; i < shootPhotos.length; i++) {
                                        FileUtils.delete(shootPhotos[i].picRgb);
                                        FileUtils.delete(shootPhotos[i].picPl);
                                    }
                                }
                            }
                            DefineModel.delete(ActivityMain.this, model.time);
                            defineModels = DefineModel.getBeans(ActivityMain.this);
                            if (defineModels.size() > 0) {
                                tvHistoryNull.setVisibility(View.GONE);
                            } else {
                                tvHistoryNull.setVisibility(View.VISIBLE);
                            }
                            doctorAdapter.notifyDataSetChanged();
                        }
                    }, null, false);
                    return true;
                }
            });
            return view;
        }

        class ViewHolder {
            LinearLayout ll;
            TextView tvTime;
            TextView tvStatus;
            View vLine;
        }
    }

    /**
     * Builds the language chooser with tags 1 to 4. The picked row's tag is parsed back to an int
     * and passed to setLanguageType.
     */
    private void initLanuage() {
        names.clear();
        tags.clear();
        names.add(IdToString(R.string.跟随系统));
        tags.add(1);
        names.add("中文");
        tags.add(2);
        names.add("English");
        tags.add(3);
        names.add("한국어");
        tags.add(4);

        chooseList = new ChooseList(ActivityMain.this);
        chooseList.addButton(names, tags, true);
        chooseList.show();
        chooseList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseList.close();
                int index = Integer.parseInt(view.getTag() + "");
                setLanguageType(index);
            }
        });
    }

    private void setLanguageType(int index) {
        // A different choice is stored under SystemLanguageType. After 300 ms the activity
        // finishes, starts itself again with CLEAR_TOP, and the process is killed, so the app
        // comes back in a new process.
        if (languageType != index) {
            SPUtils.put(getApplicationContext(), "SystemLanguageType", index);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                    Intent intent = new Intent(ActivityMain.this, ActivityMain.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            }, 300);
        }
    }

    /**
     * Main-looper handler that holds one firmware fallback at a time, because each arm first calls
     * removeCallbacksAndMessages(null).
     */
    Handler handlerFirmware = new Handler(Looper.getMainLooper());
    /**
     * Set by onConnectAP and cleared after the first onConnectWifi result.
     */
    boolean isApConnect = false;
    /**
     * Applies the bind and Bluetooth state. Unbound gives 0, and Bluetooth off gives 3. Bound
     * without a RealMac, or with one that is not connected, starts a search and gives 2. Connected
     * gives 1 and starts the heartbeat. Every branch except the already-connected one calls
     * stopTime.
     */
    private void setState() {
        // Held across the whole evaluation because setState is reached from UI handlers, delayed
        // runnables and BLE callbacks, and its branches start searches and timers.
        synchronized (stateLock) {
            // Zeroed before each evaluation. The next 0x82 notification sets it again.
            BatteryType = 0;
            if (BluetoothDeviceUUID.bindState(ActivityMain.this)) {
                if (!ZHFBlueToothUtils.isBluetoothOpened()) {
                    stopTime();
                    connectType = 3;
                    setBlueToothConnectType(3);
                    setBlueToothImageViewType(3);
                } else {
                    if (!StringUtils.StringNotNull(bluetoothDeviceUUID.RealMac)) {
                        //去搜索
                        ZHFBlueToothUtils.searchBlueTooth();
                        stopTime();
                        connectType = 2;
                        setBlueToothConnectType(2);
                        setBlueToothImageViewType(2);
                    } else {
                        if (!ZHFBlueToothUtils.getBlueToothConnectStatus(bluetoothDeviceUUID.RealMac)) {
                            ZHFBlueToothUtils.searchBlueTooth();
                            stopTime();
                            connectType = 2;
                            setBlueToothConnectType(2);
                            setBlueToothImageViewType(2);
                        } else {
                            //开始发心跳
                            if (connectType != 1) {
                                // The heartbeat starts only on the change into state 1, so
                                // repeated calls while connected leave the running timer alone.
                                connectType = 1;
                                setBlueToothConnectType(1);
                                setBlueToothImageViewType(1);
                                stopTime();
                                timer = new Timer();
                                timerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Each 3 s tick writes the heartbeat. It then either sends
                                        // the version request once per isSendOV cycle or, once
                                        // getUpdateDetail is set, posts showUpdateBlueTooth to the
                                        // main looper. isStopNotify skips the whole tick.
                                        if (!isStopNotify) {
                                            sendBind();
                                            if (!getUpdateDetail) {
                                                if (!isSendOV) {
                                                    isSendOV = true;
                                                    sendOv();
                                                }
                                            } else {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showUpdateBlueTooth();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                };
                                // Notifications are subscribed before the first tick is scheduled,
                                // so the replies to the first writes are handled.
                                notifyBind();
                                timer.schedule(timerTask, 0, 3000);
                            }
                        }
                    }
                }
            } else {
                //没有绑定
                stopTime();
                connectType = 0;
                setBlueToothConnectType(0);
                setBlueToothImageViewType(0);
            }
        }
    }

    /**
     * isConnect blocks a second connect while one is pending. onConnectResponse's paths and the
     * event handlers clear it.
     */
    private void connectRealDevice() {
        if (isConnect) {
            return;
        }
        isConnect = true;
        ZHFBlueToothUtils.connectBlueTooth(bluetoothDeviceUUID.RealMac);
    }

    /**
     * Heartbeat write: a 20-byte frame that starts with 0xab and has 2 in byte 1. Every byte after
     * byte 4 stays zero.
     */
    private void sendBind() {
        byte[] bytes = new byte[20];
        bytes[0] = (byte) 0xab;
        bytes[1] = 2;
        bytes[2] = 1;
        bytes[3] = 1;
        bytes[4] = 1;
        bytes[5] = 0;
        ZHFBlueToothUtils.writeBlueTooth(bluetoothDeviceUUID.RealMac, bluetoothDeviceUUID.SERVICE,
                bluetoothDeviceUUID.CHARACTER_WRITE, bytes, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        if (!isFinishing()) {
                            if (code == 0) {
                                failedHeartbeats = 0;
                            } else {
                                // Five consecutive failures post a type -100 event. onReceiver
                                // handles it on the main thread by disconnecting and starting
                                // over.
                                failedHeartbeats++;
                                // 连续5次写入失败后重置连接
                                if (failedHeartbeats == 5) {
                                    failedHeartbeats = 0;
                                    new BaseEventActivityMain(null, -100).post();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * First version request, with 9 in byte 1 and 1 in byte 6. A 0x89 reply with byte 6 equal to 1
     * leads to sendBindUpdateDetail 2.5 s later.
     */
    private void sendOv() {
        byte[] bytes = new byte[20];
        bytes[0] = (byte) 0xab;
        bytes[1] = 9;
        bytes[2] = 1;
        bytes[3] = 1;
        bytes[4] = 1;
        bytes[5] = 0;
        bytes[6] = 1;
        ZHFBlueToothUtils.writeBlueTooth(bluetoothDeviceUUID.RealMac, bluetoothDeviceUUID.SERVICE,
                bluetoothDeviceUUID.CHARACTER_WRITE, bytes, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        if (!isFinishing()) {
                            // A failed write clears isSendOV so the next heartbeat tick sends the
                            // request again.
                            if (code != 0) {
                                isSendOV = false;
                            }
                        }
                    }
                });
    }

    /**
     * Second version request, with 14 in byte 1; its 0x8E reply carries the versions. isSendUpdate
     * stops duplicates. A failed write clears both flags so the sequence restarts from sendOv on
     * the next tick.
     */
    private void sendBindUpdateDetail() {
        if (isSendUpdate) {
            return;
        }
        isSendUpdate = true;
        byte[] bytes = new byte[20];
        bytes[0] = (byte) 0xab;
        bytes[1] = 14;
        bytes[2] = 1;
        bytes[3] = 1;
        bytes[4] = 1;
        bytes[5] = 0;
        Log.e("mainmaima","1111");
        ZHFBlueToothUtils.writeBlueTooth(bluetoothDeviceUUID.RealMac, bluetoothDeviceUUID.SERVICE,
                bluetoothDeviceUUID.CHARACTER_WRITE, bytes, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        if (!isFinishing()) {
                            if (code != 0) {
                                isSendOV = false;
                                isSendUpdate = false;
                            }
                        }
                    }
                });
    }

    /**
     * Unsubscribes first, then subscribes inside the unsubscribe callback whatever its code, so
     * each call from setState starts from a fresh subscription.
     */
    private void notifyBind() {
        ZHFBlueToothUtils.unNotifyBlueTooth(bluetoothDeviceUUID.RealMac, bluetoothDeviceUUID.SERVICE,
                bluetoothDeviceUUID.CHARACTER_NOTIFY, new BleUnnotifyResponse() {
                    @Override
                    public void onResponse(int code) {
                        ZHFBlueToothUtils.notifyBlueTooth(bluetoothDeviceUUID.RealMac, bluetoothDeviceUUID.SERVICE,
                                bluetoothDeviceUUID.CHARACTER_NOTIFY, new BleNotifyResponse() {
                                    @Override
                                    public void onNotify(UUID service, UUID character, final byte[] value) {
                                        if (!isFinishing()) {
                                            if (!isStopNotify) {
                                                // Dispatches on byte 1. 0x82 updates the battery
                                                // state, 0x8E stores versions, 0x89 schedules the
                                                // second version request, and 0x8F arms a 20 s
                                                // firmware fallback. Other codes are ignored.
                                                if (value[1] == (byte) 0x82) {
                                                    BatteryType = 0;
                                                    if (value[6] == (byte) 1) {
                                                        BatteryType = 1;
                                                    } else if (value[7] <= 10) {
                                                        BatteryType = 2;
                                                    }
                                                    // Reads byte 7 as unsigned: 0xC8 becomes "c8" and
                                                    // then 200.
                                                    BatteryNum = Integer.valueOf(Integer.toHexString(value[7] & 0xff), 16);
                                                    setBlueToothImageViewType(1);
                                                } else if (value[1] == (byte) 0x8E) {
                                                    // Both send flags are cleared here. getUpdateDetail,
                                                    // set below, is what stops the heartbeat from
                                                    // requesting again.
                                                    isSendOV = false;
                                                    isSendUpdate = false;
                                                    try {
                                                        int lanyaMajor = value[6];
                                                        int lanyaMinor = value[7];
                                                        int lanyaPatch = value[8];
                                                        int firmwareMajor = value[9];
                                                        int firmwareMinor = value[10];
                                                        int firmwarePatch = value[11];
                                                        lanyaMajor = Integer.valueOf(Integer.toHexString(lanyaMajor & 0xff), 16);
                                                        lanyaMinor = Integer.valueOf(Integer.toHexString(lanyaMinor & 0xff), 16);
                                                        lanyaPatch = Integer.valueOf(Integer.toHexString(lanyaPatch & 0xff), 16);
                                                        firmwareMajor = Integer.valueOf(Integer.toHexString(firmwareMajor & 0xff), 16);
                                                        firmwareMinor = Integer.valueOf(Integer.toHexString(firmwareMinor & 0xff), 16);
                                                        firmwarePatch = Integer.valueOf(Integer.toHexString(firmwarePatch & 0xff), 16);
                                                        // Three unsigned bytes pack into one decimal
                                                        // version, major*10000 + minor*100 + patch, so bytes 1, 2, 3
                                                        // give 10203. The packed values order correctly only
                                                        // while minor and patch stay below 100. Versions are keyed
                                                        // by UnRealMac, so each bound device keeps its own.
                                                        SPUtils.put(ActivityMain.this, bluetoothDeviceUUID.UnRealMac + "lanyaversion", lanyaMajor * 10000 + lanyaMinor * 100 + lanyaPatch);
                                                        SPUtils.put(ActivityMain.this, bluetoothDeviceUUID.UnRealMac + "firmwareversion", firmwareMajor * 10000 + firmwareMinor * 100 + firmwarePatch);
                                                        Log.e("mainmaima",""+(lanyaMajor * 10000 + lanyaMinor * 100 + lanyaPatch));
                                                        Log.e("mainmaima2",""+(firmwareMajor * 10000 + firmwareMinor * 100 + firmwarePatch));
                                                    }catch (Exception e){
                                                        // A frame too short for these bytes throws before
                                                        // getUpdateDetail is set. Since isSendOV is already
                                                        // false, the next tick requests the versions again.
                                                        return;
                                                    }

                                                    getUpdateDetail = true;
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                                showUpdateBlueTooth();
                                                        }
                                                    });
                                                } else if (value[1] == (byte) 0x89) {
                                                    if (value[6] == (byte) 1) {
                                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                sendBindUpdateDetail();
                                                            }
                                                        }, 2500);
                                                    }
                                                } else if (value[1] == (byte) 0x8F) {
                                                    // Replaces any pending fallback with a 20 s one that
                                                    // moves a showing firmware dialog to type 7.
                                                    handlerFirmware.removeCallbacksAndMessages(null);
                                                    handlerFirmware.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (firmwareUpdate != null && firmwareUpdate.isShowing()) {
                                                                firmwareUpdate.setType(7, "");
                                                            }
                                                        }
                                                    }, 20000);
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onResponse(int code) {

                                    }
                                });
                    }
                });
    }

    /**
     * Cancels and drops the heartbeat timer. The 200 ms broadcast timer is separate and keeps
     * running.
     */
    private void stopTime() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops both timers, releases the AP helper, and tears down the device connection.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTime();
        if (timerSend != null) {
            timerSend.cancel();
            timerSend = null;
        }
        if (timerTaskSend != null) {
            timerTaskSend.cancel();
        }

        if (zhfConnectAPUtils != null) {
            zhfConnectAPUtils.onDestroy();
        }
        ZHFBlueToothUtils.destroyBlueTooth(bluetoothDeviceUUID.RealMac);
    }

    /**
     * Back closes the menu overlay first, then the connection-method overlay, and only then
     * finishes and exits the process.
     */
    @Override
    public void onBackPressed() {
        if (flMore.isShown()) {
            flMore.setVisibility(View.GONE);
        } else if (flConnectMethod.isShown()) {
            flConnectMethod.setVisibility(View.GONE);
        } else {
            finish();
            System.exit(0);
        }
    }

    /**
     * Lock for setState. As a field initializer it is created with the instance, before onCreate
     * runs.
     */
    Object stateLock = new Object();
    /**
     * True from connectRealDevice until onConnectResponse or an event handler clears it.
     * onConnectStatusChanged ignores disconnects while it is set.
     */
    boolean isConnect = false;
    /**
     * Version query flags: isSendOV marks that the first request was sent, isSendUpdate the
     * second, and getUpdateDetail that versions arrived. clearVersionFlags and every non-connected
     * icon state reset all three.
     */
    boolean isSendOV = false;
    boolean getUpdateDetail=false;
    boolean isSendUpdate=false;
    /**
     * EventBus events, handled on the main thread. 0 and -100 disconnect if needed, wait 1.5 s,
     * re-register the listener and rerun setState. 1 connects the matched device, and 2 and 3
     * reload the stored device and rerun setState with a toast. 4 and 5 clear the version flags
     * with a toast, and 6 clears them silently.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiver(BaseEventActivityMain baseEvent) {
        // Reloads the stored device first. If it is still connected, the code disconnects and
        // waits 1.5 s with touches locked before re-registering the listener and rerunning
        // setState.
        if (baseEvent.getType() == 0) {
            failedHeartbeats = 0;
            bluetoothDeviceUUID = BluetoothDeviceUUID.getBluetoothDeviceUUID(this);
            if (ZHFBlueToothUtils.getBlueToothConnectStatus(bluetoothDeviceUUID.RealMac)) {
                try {
                    ZHFBlueToothUtils.disconnectBlueTooth(bluetoothDeviceUUID.RealMac);
                } catch (Exception e) {
                }
                isLockedTouch = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearVersionFlags();
                        isLockedTouch = false;
                        initDevice();
                        isConnect = false;
                        setState();
                    }
                }, 1500);
            } else {
                clearVersionFlags();
                initDevice();
                isConnect = false;
                setState();
            }
        } else if (baseEvent.getType() == 1) {
            // Type 1 comes from the search match. Pending requests are cleared, the heartbeat
            // stops, state 2 is shown, and the connect starts.
            isConnect = false;
            ZHFBlueToothUtils.clearRequestBlueTooth(bluetoothDeviceUUID.RealMac);
            failedHeartbeats = 0;
            stopTime();
            connectType = 2;
            setBlueToothConnectType(2);
            setBlueToothImageViewType(2);
            connectRealDevice();
        } else if (baseEvent.getType() == 2) {
            stopTime();
            // The stored device is reloaded only after 300 ms, and setState then redraws from that
            // value before the success toast.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetoothDeviceUUID = BluetoothDeviceUUID.getBluetoothDeviceUUID(ActivityMain.this);
                    setState();
                    ToastUtils.showToast(ActivityMain.this, IdToString(R.string.已解除绑定), R.mipmap.toast_success);
                }
            }, 300);
        } else if (baseEvent.getType() == 3) {
            // Clears the version flags and reloads the stored device, then re-registers the
            // listener and reruns setState with isConnect cleared. The toast follows 300 ms later.
            clearVersionFlags();
            failedHeartbeats = 0;
            bluetoothDeviceUUID = BluetoothDeviceUUID.getBluetoothDeviceUUID(this);
            initDevice();
            isConnect = false;
            setState();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(ActivityMain.this, IdToString(R.string.绑定成功), R.mipmap.toast_success);
                }
            }, 300);
        } else if (baseEvent.getType() == 4) {
            // Types 4 and 5 touch no connection state beyond the version flags, so the next
            // heartbeat asks for versions again.
            clearVersionFlags();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(ActivityMain.this, IdToString(R.string.检测已取消), R.mipmap.toast_success);
                }
            }, 300);
        } else if (baseEvent.getType() == 5) {
            clearVersionFlags();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(ActivityMain.this, IdToString(R.string.连接已中断), R.mipmap.toast_error);
                }
            }, 300);
        } else if (baseEvent.getType() == 6) {
            // Clears the three version flags with no toast, the same reset as clearVersionFlags.
            getUpdateDetail = false;
            isSendOV = false;
            isSendUpdate = false;
        } else if (baseEvent.getType() == -100) {
            // Works like type 0, but also stops the heartbeat, resets the failure count and clears
            // pending BLE requests before checking the connection.
            stopTime();
            failedHeartbeats = 0;
            ZHFBlueToothUtils.clearRequestBlueTooth(bluetoothDeviceUUID.RealMac);
            if (ZHFBlueToothUtils.getBlueToothConnectStatus(bluetoothDeviceUUID.RealMac)) {
                try {
                    ZHFBlueToothUtils.disconnectBlueTooth(bluetoothDeviceUUID.RealMac);
                } catch (Exception e) {
                }
                isLockedTouch = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearVersionFlags();
                        isLockedTouch = false;
                        initDevice();
                        isConnect = false;
                        setState();
                    }
                }, 1500);
            } else {
                clearVersionFlags();
                initDevice();
                isConnect = false;
                setState();
            }
        }
    }

    /**
     * Resets the three version flags so the next heartbeat starts the version query again from
     * sendOv.
     */
    private void clearVersionFlags(){
        getUpdateDetail = false;
        isSendOV = false;
        isSendUpdate = false;
    }
}
