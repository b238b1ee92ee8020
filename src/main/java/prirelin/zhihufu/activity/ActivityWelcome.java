/*
 * Splash screen that decides where the app starts. It exits the process without Bluetooth LE
 * support, asks for Bluetooth to be switched on, and finishes when it is launched again from the
 * launcher over a running task. Otherwise it starts the stats service, requests a home-screen
 * shortcut once and stores the current time through SaleUserIDTooth. After two seconds, a
 * logged-in user goes through getDevices to ActivityMain and anyone else goes to ActivityLogin.
 */
package prirelin.zhihufu.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.util.ArrayMap;
import android.view.KeyEvent;

import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.MyDevice;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.common.BluetoothDeviceUUID;
import prirelin.zhihufu.common.HttpAddress;
import prirelin.zhihufu.common.SaleUserIDTooth;
import prirelin.zhihufu.http.HttpUtils;
import prirelin.zhihufu.http.bean.ESHandler;
import prirelin.zhihufu.http.bean.HttpResult;
import prirelin.zhihufu.utils.SPUtils;
import prirelin.zhihufulib.bluetooth.ZHFBlueToothUtils;

public class ActivityWelcome extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without BLE the whole process exits before any layout is set.
        if (!ZHFBlueToothUtils.isBleSupported()) {
            System.exit(0);
        } else {
            if (!ZHFBlueToothUtils.isBluetoothOpened()) {
                ZHFBlueToothUtils.openBluetooth();
            }
            //如果当前的activity不是任务栈的根，就finish activity
            if (!isTaskRoot()) {
                // Only a launcher entry, with the MAIN action and LAUNCHER category, is finished
                // here; other intents that reach a non-root instance carry on.
                Intent mainIntent = getIntent();
                String action = mainIntent.getAction();
                if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                        action.equals(Intent.ACTION_MAIN)) {
                    finish();
                    return;
                }
            }
            try {
                setContentView(R.layout.activity_welcome);
            } catch (OutOfMemoryError e) {
            }
            initMTAConfig(false);
            addShortCut();
            SaleUserIDTooth.setAlipushKeyTime(getApplicationContext(), System.currentTimeMillis());
            // The login check runs when the 2000 ms delay fires, not at creation, so the splash
            // layout is shown for at least that long.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (SaleUserIDTooth.Login(getApplicationContext())) {
                        getDevices();
                    } else {
                        jumpActivity(ActivityLogin.class, null, true);
                    }
                }
            }, 2000);
        }
    }

    /**
     * Every outcome ends at ActivityMain. With devices, a stored record whose id differs from
     * the first device is replaced by that device's name and Mac; with none it is cleared; on
     * failure it is left as is.
     */
    private void getDevices() {
        ArrayMap<String, Object> data = new ArrayMap<String, Object>();
        new HttpUtils<MyDevice>(this, HttpAddress.A_我的设备列表, data, MyDevice.class, new ESHandler<MyDevice>() {
            @Override
            public void handleMessage(HttpResult<MyDevice> result) {
                super.handleMessage(result);
                if (result.Success) {
                    // A null Data, a null DeviceList and an empty array all count as having no
                    // devices.
                    if (result.Data != null && result.Data.DeviceList != null && result.Data.DeviceList.length > 0) {
                        //匹配不到,清除之前的数据
                        if (!BluetoothDeviceUUID.getBluetoothDeviceUUID(getApplicationContext()).UnRealMac.equals(result.Data.DeviceList[0].Mac)) {
                            // The record is cleared before setting, so no field of the old device
                            // survives beside the new name and Mac.
                            BluetoothDeviceUUID.clearBluetoothDeviceUUID(getApplicationContext());
                            BluetoothDeviceUUID.setBluetoothDeviceUUIDName(getApplicationContext(), result.Data.DeviceList[0].Name);
                            BluetoothDeviceUUID.setBluetoothDeviceUUIDUnRealMac(getApplicationContext(), result.Data.DeviceList[0].Mac);
                        }
                        jumpActivity(ActivityMain.class, null, true);
                    } else {
                        BluetoothDeviceUUID.clearBluetoothDeviceUUID(getApplicationContext());
                        jumpActivity(ActivityMain.class, null, true);
                    }
                } else {
                    jumpActivity(ActivityMain.class, null, true);
                }
            }
        }, null).Start();
    }

    private void addShortCut() {
        try {
            boolean hasShortcut = hasShortcut();
            // A shortcut is requested only when the launcher query finds none and the
            // "isAddShorcut" flag is unset. The flag is saved after the broadcast, so later starts
            // skip this step whatever the launcher does. Any exception skips the flag, and the
            // next start tries again.
            if (!hasShortcut && !(boolean) SPUtils.get(getApplicationContext(), "isAddShorcut", false)) {
                Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, IdToString(R.string.app_name));
                // Lets the launcher add the entry even if one with the same name already exists.
                shortcut.putExtra("duplicate", true);
                Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
                // The shortcut opens this activity as a MAIN/LAUNCHER entry, which the isTaskRoot
                // check in onCreate finishes if the app is already running.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClass(this, ActivityWelcome.class);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                sendBroadcast(shortcut);
                SPUtils.put(getApplicationContext(), "isAddShorcut", true);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Queries the launcher2 favorites provider for an entry titled with the app name. A null
     * cursor, as returned when no such provider exists, or zero rows gives false.
     */
    private boolean hasShortcut() {
        boolean isInstallShortcut = false;
        ContentResolver cr = getContentResolver();
        String AUTHORITY = "com.android.launcher2.settings";
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");
        Cursor c = cr.query(CONTENT_URI, new String[]{
                        "title", "iconResource"}, "title=?",
                new String[]{IdToString(R.string.app_name)}, null);

        if (c != null && c.getCount() > 0) {
            isInstallShortcut = true;
        }
        if (c != null) {
            c.close();
        }
        return isInstallShortcut;
    }

    /**
     * isDebug only controls debug logging, and onCreate passes false. Uncaught exceptions are
     * captured and reports are sent at once.
     */
    private void initMTAConfig(boolean isDebug) {
        // 设置开启日志,发布时请关闭日志
        StatConfig.setDebugEnable(isDebug);
        // 根据情况，决定是否开启MTA对app未捕获异常的捕获
        StatConfig.setAutoExceptionCaught(true);
        StatConfig.setStatSendStrategy(StatReportStrategy.INSTANT);
        try {
            // A startup failure of the stats service is ignored and the splash continues.
            StatService.startStatService(getApplicationContext(), "YOUR_MTA_APP_KEY", "2.3.0");
        } catch (MtaSDkException e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, Back included, is consumed, so the splash cannot be left before the delayed
        // jump.
        return true;
    }
}
