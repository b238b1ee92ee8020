package prirelin.zhihufu.shoot;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.wifi.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import prirelin.zhihufu.AppTest;
import prirelin.zhihufu.activity.*;
import prirelin.zhihufu.bean.*;
import prirelin.zhihufu.common.*;
import prirelin.zhihufu.view.XFBlueToothState;
import prirelin.zhihufulib.ovcamera.ZHFFileUtils;
import standin.device.StandInDevice;

import static org.robolectric.Shadows.shadowOf;
import static prirelin.zhihufu.R.id.*;

/** Helpers of the shooting tests: a linked device, the camera screen, dialogs, toasts, photos. */
public abstract class ShootBase extends AppTest {
    static final String[] AREAS = {"forehead", "leftface", "rightface", "nose", "chin"};
    private static int ids;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    protected StandInDevice device;
    protected String bindId;

    @Before
    public void freshProcess() throws Exception {
        // The sandbox keeps the app's statics between tests: a message the main looper dropped at
        // the end of a test would block the bus's main-thread deliveries, and old screens stay listed.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        BaseActivityManager.baseActivities.clear();
        BluetoothDeviceUUID.clearBluetoothDeviceUUID(app);
    }

    @Override
    protected <A extends Activity> A open(Class<A> cls, Intent intent) {
        ActivityController<A> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    @After
    public void closeScreens() {
        camera.resumeStream();
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A logged-in user whose bound device ActivityMain has found and linked (the test button shows). */
    protected ActivityMain linkedMain() throws Exception {
        loginAs(newPhone());
        bindId = "S6" + (++ids);
        device = device("ZHF", bindId);
        BluetoothDeviceUUID.setBluetoothDeviceUUIDName(app, "ZHF");
        BluetoothDeviceUUID.setBluetoothDeviceUUIDUnRealMac(app, bindId);
        ActivityMain main = open(ActivityMain.class);
        XFBlueToothState state = main.findViewById(xfbts_main);
        waitUntil("the device linked", () -> state.getType() == 1);
        return main;
    }

    /** The test button of a linked screen's Bluetooth bar, then connect on the hotspot prompt. */
    protected ActivityShoot shootOverHotspot(Activity from, int bar) throws Exception {
        click(from.findViewById(bar).findViewById(tv_w_bluetooth_state_test));
        ActivityShoot shoot = (ActivityShoot) next(from, ActivityShoot.class);
        waitUntil("the hotspot prompt", () -> shown(shoot, ll_shoot_ap));
        click(shoot, tv_shoot_ap_connect);
        waitUntil("live video", () -> live(shoot));
        return shoot;
    }

    /** The phone on a Wi-Fi network (the host's part). */
    protected void phoneOnWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(7);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    protected static String phoneSsid(Context context) {
        return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID().replace("\"", "");
    }

    protected static void click(Activity screen, int id) throws Exception {
        click(screen.findViewById(id));
    }

    /** A tap as the user can make it: once the screen takes touches. */
    protected static void click(View view) throws Exception {
        waitUntil("touch unlocked", () -> !((BaseActivity) view.getContext()).isLockedTouch);
        view.performClick();
    }

    protected static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).isShown();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts shown in a view and its children, space separated. */
    protected static String texts(View view) {
        if (!view.isShown())
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        String all = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all = (all + " " + texts(((ViewGroup) view).getChildAt(i))).trim();
        return all;
    }

    protected static boolean live(ActivityShoot shoot) {
        LinearLayout view = shoot.findViewById(ll_shoot_view);
        if (view.getChildCount() == 0 || !view.getChildAt(0).isShown())
            return false;
        return ((ImageView) view.getChildAt(0)).getDrawable() instanceof BitmapDrawable;
    }

    /** Mean green of the frame on screen. */
    protected static double green(ActivityShoot shoot) {
        LinearLayout view = shoot.findViewById(ll_shoot_view);
        Bitmap frame = ((BitmapDrawable) ((ImageView) view.getChildAt(0)).getDrawable()).getBitmap();
        double sum = 0;
        int n = 0;
        for (int y = 0; y < frame.getHeight(); y += 8)
            for (int x = 0; x < frame.getWidth(); x += 8, n++)
                sum += (frame.getPixel(x, y) >> 8) & 255;
        return sum / n;
    }

    protected static String progressText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(tv_w_xf_white_progressdialog)).getText().toString();
    }

    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(tv_toast)).getText().toString();
    }

    protected static void choose(int row) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(lv_content);
        list.getAdapter().getView(row, null, list).performClick();
    }

    /** How many of the shot's photos, name + "rgb" and + "pl", are on the SD card. */
    protected static int saved(String name) {
        return (new File(ZHFFileUtils.ZHFTemp() + name + "rgb").exists() ? 1 : 0) + (new File(ZHFFileUtils.ZHFTemp() + name + "pl").exists() ? 1 : 0);
    }

    protected static String promptText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(tv_pd_content)).getText().toString();
    }

    protected static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(tv_pd_ok).performClick();
    }

    /** Waits for the app to start cls and returns its intent without opening it. */
    protected Intent started(Class<?> cls) throws Exception {
        Intent[] found = new Intent[1];
        waitUntil(cls.getSimpleName() + " to start", () -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(cls.getName()))
                found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** An RGB and a PL frame from the camera, saved where the shutter saves them. */
    protected static ShootPhoto shot(String name) throws Exception {
        ShootPhoto photo = new ShootPhoto();
        photo.picRgb = ZHFFileUtils.ZHFTemp() + name + "rgb";
        photo.picPl = ZHFFileUtils.ZHFTemp() + name + "pl";
        String camera = "http://127.0.0.1:" + System.getProperty("zhihufu.camera.port") + "/";
        for (String[] light : new String[][]{{"1", photo.picPl}, {"0", photo.picRgb}}) {
            new URL(camera + "led?v=" + light[0]).openStream().close();
            try (InputStream in = new URL(camera + "frame?w=640").openStream()) {
                Files.copy(in, Paths.get(light[1]), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return photo;
    }
}
