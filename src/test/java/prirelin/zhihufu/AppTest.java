package prirelin.zhihufu;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import prirelin.zhihufu.activity.ActivityMain;
import prirelin.zhihufu.bean.ShootPhoto;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.common.BaseActivityManager;
import prirelin.zhihufu.common.BluetoothDeviceUUID;
import prirelin.zhihufu.common.SaleUserIDTooth;
import prirelin.zhihufu.database.DatabaseHelper;
import prirelin.zhihufu.view.XFBlueToothState;
import prirelin.zhihufulib.ovcamera.ZHFFileUtils;
import standin.device.StandInCamera;
import standin.device.StandInDevice;
import standin.server.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in server and camera run on loopback for the whole sandbox
 * (the app reads their address from system properties when HttpAddress loads), devices are started
 * per test. Helpers open screens the way the app starts them and wait on the main looper; every
 * screen opened here is ended after its test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StandInServer server;
    protected static StandInCamera camera;
    private static int phones;
    protected final List<StandInDevice> devices = new ArrayList<>();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    protected Application app;

    @Before
    public void startStandIns() throws Exception {
        if (server == null) {
            server = new StandInServer(0);
            server.start();
            System.setProperty("zhihufu.http", server.getBaseUrl());
            System.setProperty("zhihufu.event", server.getBaseUrl() + "event");
            System.setProperty("zhihufu.camera.host", "127.0.0.1");
            System.setProperty("zhihufu.camera.port", "0");
            camera = new StandInCamera();
            camera.start();
        }
        app = RuntimeEnvironment.getApplication();
        // The phone's SD card: Robolectric keeps it in a temporary folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * The phone as a new process would find it: screens left by an earlier test are ended (their
     * timers and subscriptions would reach this one), EventBus' main-thread poster gets its message
     * anew (the looper dropped it when the last test ended), Glide, the user database and the
     * cached bound device start afresh.
     */
    @Before
    public void freshProcess() throws Exception {
        for (BaseActivity a : new ArrayList<>(BaseActivityManager.baseActivities))
            ReflectionHelpers.callInstanceMethod(Activity.class, a, "performDestroy");
        ((Handler) ReflectionHelpers.getField(EventBus.getDefault(), "mainThreadPoster")).sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        DatabaseHelper.closeDatabase();
        BluetoothDeviceUUID.clearBluetoothDeviceUUID(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopDevicesAndScreens() {
        endScreens();
        for (StandInDevice device : devices)
            device.stop();
    }

    /** Ends every screen opened so far (the last opened first), as Android ends them. */
    protected void endScreens() {
        for (int i = opened.size() - 1; i >= 0; i--)
            opened.get(i).pause().stop().destroy();
        opened.clear();
    }

    /** A started stand-in device whose advertised name the phone's Bluetooth cache knows. */
    protected StandInDevice device(String name, String bindId) {
        StandInDevice device = new StandInDevice(name, bindId).start();
        devices.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddress())).setName(device.getName());
        return device;
    }

    /** A fresh phone number for each call, so tests do not share accounts on the server. */
    protected static String newPhone() {
        return "1380000" + String.format("%04d", ++phones);
    }

    /** Logs a new account in on the server (SMS code and verify) and stores the session as the app does. */
    protected long loginAs(String phone) throws Exception {
        post("User2/GetVerificationCode", "Mobile=" + phone + "&nationCode=86");
        String body = post("User2/Verify", "Mobile=" + phone + "&nationCode=86&Code=" + server.getLastSmsCode());
        com.google.gson.JsonObject json = new com.google.gson.JsonParser().parse(body).getAsJsonObject();
        long id = json.get("SaleUserId").getAsLong();
        com.google.gson.JsonObject data = json.getAsJsonObject("Data");
        SaleUserIDTooth.setSaleUserId(app, id, data.get("IsDoctor").getAsInt(), data.get("LoginKey").getAsString());
        return id;
    }

    /** The phone keeps this device as its bound one, as login or the bind step store it. */
    protected void storeBoundDevice(String name, String bindId) {
        BluetoothDeviceUUID.setBluetoothDeviceUUIDName(app, name);
        BluetoothDeviceUUID.setBluetoothDeviceUUIDUnRealMac(app, bindId);
    }

    /** The main screen once it has found and linked the bound device (its Bluetooth bar shows "test"). */
    protected ActivityMain linkedMain(String name, String bindId) throws Exception {
        storeBoundDevice(name, bindId);
        ActivityMain main = open(ActivityMain.class);
        XFBlueToothState state = main.findViewById(R.id.xfbts_main);
        waitUntil("the device linked", () -> state.getType() == 1);
        return main;
    }

    /** A POST to the stand-in server as the logged-in user (the session fields added as HttpUtils adds them). */
    protected String post(String path, String form) throws Exception {
        if (SaleUserIDTooth.Login(app))
            form += "&SaleUserId=" + SaleUserIDTooth.getSaleUserId(app) + "&LoginKey=" + URLEncoder.encode(SaleUserIDTooth.getLoginKey(app), "UTF-8");
        HttpURLConnection con = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = con.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; )
                sb.append(line);
        }
        return sb.toString();
    }

    /** Opens the screen as open() does and gives its controller, for a test that takes it through pause and resume. */
    protected <A extends Activity> ActivityController<A> openController(Class<A> cls, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** Opens the screen; it is ended after the test. */
    protected <A extends Activity> A open(Class<A> cls, Intent intent) {
        return openController(cls, intent).get();
    }

    protected <A extends Activity> A open(Class<A> cls) {
        return open(cls, new Intent(app, cls));
    }

    /** Runs the main looper (its clock moving on) until the condition holds; real time passes too, for the stand-ins' threads. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Moves the main looper's clock on by ms, in small steps, letting the stand-ins' threads run. */
    protected static void pass(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Waits for the app to start a screen of that class (from any context), without opening it. */
    protected Intent started(Activity from, Class<? extends Activity> cls) throws Exception {
        final Intent[] found = new Intent[1];
        waitUntil(cls.getSimpleName() + " to start", () -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i == null && from != null)
                i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(cls.getName()))
                found[0] = i;
            return found[0] != null;
        });
        assertNotNull(found[0]);
        return found[0];
    }

    /** The same, for a screen the app starts from its own context. */
    protected Intent started(Class<? extends Activity> cls) throws Exception {
        return started(null, cls);
    }

    /** Waits for the screen the app starts next (from any context) and opens it. */
    protected Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        return open(expected, started(from, expected));
    }

    protected static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the latest toast (its own view's line, or its plain text); null when none was shown. */
    protected static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null)
            return null;
        return t.getView() == null ? ShadowToast.getTextOfLatestToast() : text(t.getView(), R.id.tv_toast);
    }

    /** Waits until the latest toast says this text. */
    protected static void waitForToast(String text) throws Exception {
        waitUntil("the toast " + text, () -> text.equals(toast()));
    }

    /** Row i of the latest choice sheet once the sheet has laid out, as on screen, before a tap. */
    protected static TextView choice(int i) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_content);
        return list.getChildAt(i).findViewById(R.id.tv_item_choose);
    }

    /** OK on the latest prompt. */
    protected static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_pd_ok).performClick();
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
