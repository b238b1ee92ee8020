/*
 * Robolectric tests that drive the camera bind and link flow through the app's screens, using
 * cameras made by device(...) and a server reached through post(...). Each test gets an enabled
 * shadow adapter from @Before and fresh bind ids, opens a screen, and polls with waitUntil until
 * the UI or stored state matches. @After stops any Bluetooth search still running. The helpers
 * chain together: search opens the bind screen, tapCamera gets to the bind step, and mainLinkedTo
 * returns a linked Main. state reads the status bar type, and the waits here treat 0 as unbound, 1
 * as linked, 2 as connecting and 3 as connect failed.
 */
package prirelin.zhihufu.device;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.inuker.bluetooth.library.model.BleGattProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import prirelin.zhihufu.AppTest;
import prirelin.zhihufu.R;
import prirelin.zhihufu.activity.ActivityBlueToothBind;
import prirelin.zhihufu.activity.ActivityBlueToothBindFinal;
import prirelin.zhihufu.activity.ActivityDeviceDetail;
import prirelin.zhihufu.activity.ActivityMain;
import prirelin.zhihufu.activity.ActivityWelcome;
import prirelin.zhihufu.common.BluetoothDeviceUUID;
import prirelin.zhihufu.utils.SPUtils;
import prirelin.zhihufu.view.XFBlueToothState;
import prirelin.zhihufu.view.XFDeviceDetailView;
import prirelin.zhihufulib.bluetooth.ZHFBlueToothUtils;
import prirelin.zhihufulib.bluetooth.onBlueToothListener;
import standin.device.StandInDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: bind the Bluetooth camera, keep the link on the main screen, show its state, unbind. */
public class DeviceTest extends AppTest {
    /**
     * Static, so the count is shared by every test in the run and never reset; each test's ids
     * differ from the others.
     */
    private static int ids;

    @Before
    public void bluetoothOn() {
        // Every test starts with Bluetooth on; the search test turns it off itself to check that
        // the bind screen switches it back on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopSearch() {
        // Ends a scan a test left running, so its results cannot reach the next test's screens.
        ZHFBlueToothUtils.stopSearchBlueTooth();
    }

    /** A bind id no other test uses (the server gives a device one owner). */
    private static String newId() {
        // The first call gives "I4D1X" and the second "I4D2X"; the trailing X lets a test drop it
        // to make a near-miss id.
        return "I4D" + (++ids) + "X";
    }

    private static int state(ActivityMain main) {
        // Reads the type of the main status bar; the meaning of each number is only what the waits
        // in these tests expect.
        return ((XFBlueToothState) main.findViewById(R.id.xfbts_main)).getType();
    }

    private static View row(ListView list, int i, int id) {
        // Asks the adapter for a fresh row view rather than an on-screen child, so it works before
        // the list is laid out, then finds the child view by id.
        return list.getAdapter().getView(i, null, list).findViewById(id);
    }

    private String myDevices() throws Exception {
        // The tests search the returned JSON text for a bind id.
        return post("User2/MyDeviceList", "");
    }

    /** The bind screen, once its search lists the camera. */
    private ActivityBlueToothBind search(Intent intent) throws Exception {
        ActivityBlueToothBind bind = open(ActivityBlueToothBind.class, intent);
        ListView list = bind.findViewById(R.id.lv_bluetooth_bind);
        // Waits for exactly one entry, so callers create a single camera; with two visible, the
        // count never equals 1.
        waitUntil("the camera listed", () -> list.getAdapter().getCount() == 1);
        return bind;
    }

    /** Taps the first camera listed and gets to the bind step. */
    private ActivityBlueToothBindFinal tapCamera(ActivityBlueToothBind bind) throws Exception {
        ListView list = bind.findViewById(R.id.lv_bluetooth_bind);
        row(list, 0, R.id.ll_a_bluetooth_bind).performClick();
        // next(...) takes the activity the bind screen started and checks that it is the bind
        // step.
        return (ActivityBlueToothBindFinal) next(bind, ActivityBlueToothBindFinal.class);
    }

    /** The account owns the camera and the phone stored it (as login or the bind step leave it); Main links it. */
    private ActivityMain mainLinkedTo(String name, String id) throws Exception {
        loginAs(newPhone());
        // Binds the id to the fresh account on the server, which owns the device from then on,
        // before linkedMain opens Main on it.
        post("User2/DeviceBind", "Mac=" + id + "&Name=" + name);
        return linkedMain(name, id);
    }

    @Test
    public void searchSwitchesBluetoothOnAndListsTheCameras() throws Exception {
        // Off at the start so that the later isEnabled check proves the search switched it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        StandInDevice camera = device("ZHF-S1", newId());
        // Only ZHF-S1 is expected once the search ends, so the list must leave this advertiser
        // out.
        device("Odd!@Two", newId());
        ActivityBlueToothBind bind = open(ActivityBlueToothBind.class);
        ListView list = bind.findViewById(R.id.lv_bluetooth_bind);
        waitUntil("the camera listed", () -> list.getAdapter().getCount() > 0);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("ZHF-S1", ((TextView) row(list, 0, R.id.tv_a_bluetooth_bind)).getText().toString());
        // The refresh text appears only when the search is over, and no more entries are added
        // after it.
        waitUntil("the 8 s search to end", () -> shown(bind, R.id.tv_bluetooth_bind_refresh));
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(shown(bind, R.id.ll_bluetooth_bind_refresh_null));

        camera.goAway();
        bind.findViewById(R.id.tv_bluetooth_bind_refresh).performClick();
        // The refresh empties the list at once and shows the searching panel; the empty panel
        // follows only when nothing is found.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(shown(bind, R.id.ll_bluetooth_bind_refresh));
        waitUntil("the empty panel", () -> shown(bind, R.id.ll_bluetooth_bind_refresh_null));
        camera.comeBack();
        bind.findViewById(R.id.tv_bluetooth_bind_refresh_null).performClick();
        waitUntil("the camera listed again", () -> list.getAdapter().getCount() == 1);

        // The title's right button leaves for Main and finishes the bind screen.
        bind.findViewById(R.id.tv_wt_right).performClick();
        assertTrue(bind.isFinishing());
        next(bind, ActivityMain.class);
    }

    @Test
    public void tappingACameraConnectsAndChecksItsProfile() throws Exception {
        String id = newId();
        StandInDevice camera = device("ZHF-S2", id);
        StandInDevice far = device("ZHF-S3", newId());
        ActivityBlueToothBind bind = open(ActivityBlueToothBind.class);
        ListView list = bind.findViewById(R.id.lv_bluetooth_bind);
        waitUntil("both listed", () -> list.getAdapter().getCount() == 2);
        // far is already listed but gone when tapped, so the connect fails with a toast and no
        // step opens.
        far.goAway();
        row(list, 1, R.id.ll_a_bluetooth_bind).performClick();
        waitForToast(app.getString(R.string.连接失败));

        row(list, 0, R.id.ll_a_bluetooth_bind).performClick();
        Activity step = next(bind, ActivityBlueToothBindFinal.class);
        // The step receives the chosen camera as "serialmodel". Name keeps the full advertised
        // name, joined to the id by "!@", and is split only when the bind succeeds.
        BluetoothDeviceUUID chosen = (BluetoothDeviceUUID) step.getIntent().getSerializableExtra("serialmodel");
        assertEquals(camera.getAddress(), chosen.RealMac);
        assertEquals("ZHF-S2!@" + id, chosen.Name);
        assertEquals(StandInDevice.MAIN_SERVICE, chosen.SERVICE);
        assertEquals(StandInDevice.MAIN_WRITE, chosen.CHARACTER_WRITE);
        assertEquals(StandInDevice.MAIN_NOTIFY, chosen.CHARACTER_NOTIFY);
    }

    @Test
    public void pressingTheButtonBindsTheCamera() throws Exception {
        loginAs(newPhone());
        String id = newId();
        StandInDevice camera = device("ZHF-S4", id);
        ActivityBlueToothBind bind = search(new Intent(app, ActivityBlueToothBind.class));
        ActivityBlueToothBindFinal step = tapCamera(bind);
        VideoView clip = step.findViewById(R.id.vv_bluetooth_bind_final);
        // The bind step plays a raw resource from the app package; the read checks that the
        // resource has content.
        assertEquals("android.resource://prirelin.zhihufu/2131099648", shadowOf(clip).getVideoURIString());
        assertTrue(app.getResources().openRawResource(2131099648).read() >= 0);
        // A write that fails (the camera went away) ends the step.
        camera.goAway();
        waitForToast(app.getString(R.string.绑定失败));
        assertTrue(step.isFinishing());

        camera.comeBack();
        step = tapCamera(bind);
        // Five seconds pass without a bind, which shows the server bind waits for the camera's
        // button and not a timer.
        pass(5000);
        assertFalse("bound before the button", myDevices().contains(id));
        camera.pressButton();
        Activity main = next(step, ActivityMain.class);
        // Matches the Mac field in the JSON exactly, not just any occurrence of the id.
        assertTrue(myDevices().contains("\"Mac\":\"" + id + "\""));
        assertEquals("ZHF-S4", BluetoothDeviceUUID.getBluetoothDeviceUUID(app).Name);
        // After the bind, the stored name and id are the two halves of the advertised name:
        // "ZHF-S4!@I4D5X" gives "ZHF-S4" and "I4D5X".
        assertEquals(id, BluetoothDeviceUUID.getBluetoothDeviceUUID(app).UnRealMac);
        // A bind completed from the step also finishes the bind screen left under it.
        assertTrue(bind.isFinishing());
        waitUntil("the link", () -> state((ActivityMain) main) == 1);
    }

    @Test
    public void mainBindsFromTheStatusBarAndLinks() throws Exception {
        loginAs(newPhone());
        String id = newId();
        device("ZHF-S5", id);
        ActivityMain main = open(ActivityMain.class);
        // The account owns nothing and the phone stores no id, so Main settles on 0.
        pass(500);
        assertEquals(0, state(main));
        main.findViewById(R.id.tv_w_bluetooth_state_unbind).performClick();
        Intent bind = shadowOf(main).getNextStartedActivity();
        // The extra tells the bind screens they were opened from Main and not from login.
        assertTrue(bind.getBooleanExtra("notFromLogin", false));
        ActivityBlueToothBindFinal step = tapCamera(search(bind));
        // devices holds the cameras made in this test; index 0 is the only one here.
        devices.get(0).pressButton();
        waitUntil("back on main, linked", () -> step.isFinishing() && state(main) == 1);
        assertEquals(app.getString(R.string.绑定成功), toast());
    }

    @Test
    public void mainLinksTheBoundCameraAndShowsItsState() throws Exception {
        String id = newId();
        // A near-miss unit whose id lacks the final X, e.g. "I4D7" beside "I4D7X"; Main must link
        // the exact id, not this one.
        device("ZHF", id.substring(0, id.length() - 1));
        StandInDevice camera = device("ZHF-S6", id);
        camera.setBleVersion(1, 2, 3);
        camera.setCoreVersion(2, 0, 5);
        // The account's camera is now another unit of the model this phone had: the start takes it from the server.
        loginAs(newPhone());
        post("User2/DeviceBind", "Mac=" + id + "&Name=ZHF-S6");
        // The phone still holds an older id for the model, while the server holds the new one.
        storeBoundDevice("ZHF-S6", "OLD" + id);
        Activity welcome = open(ActivityWelcome.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Lets the welcome screen's delay run out so that it opens Main.
        pass(2100);
        ActivityMain main = (ActivityMain) next(welcome, ActivityMain.class);
        waitUntil("the link", () -> state(main) == 1);
        assertEquals(camera.getAddress(), BluetoothDeviceUUID.getBluetoothDeviceUUID(app).RealMac);
        // Versions are stored per id as packed numbers: 1.2.3 becomes 10203 and 2.0.5 becomes
        // 20005.
        waitUntil("the versions", () -> (int) SPUtils.get(app, id + "lanyaversion", 0) == 10203);
        assertEquals(20005, SPUtils.get(app, id + "firmwareversion", 0));
        assertTrue(shown(main, R.id.tv_w_bluetooth_state_test));

        camera.setBattery(true, 50);
        waitUntil("charging", () -> shown(main, R.id.ll_w_bluetooth_state_charging));
        camera.setBattery(false, 10);
        // At 10% the low battery notice shows and the charging panel hides.
        waitUntil("low battery", () -> shown(main, R.id.tv_w_bluetooth_state_buttery_low));
        assertTrue(shown(main, R.id.tv_main_state_batterylow));
        assertFalse(shown(main, R.id.ll_w_bluetooth_state_charging));
        // At 11% the low notice clears, so 10 is the highest level counted as low.
        camera.setBattery(false, 11);
        waitUntil("battery fine", () -> !shown(main, R.id.tv_w_bluetooth_state_buttery_low));
        assertFalse(shown(main, R.id.tv_main_state_batterylow));

        camera.goAway();
        // A lost camera moves Main to connecting first, then to failed when the reconnect gives
        // up.
        waitUntil("connecting", () -> state(main) == 2);
        waitUntil("connect failed", () -> state(main) == 3);
        camera.comeBack();
        main.findViewById(R.id.tv_w_bluetooth_state_connect_fail).performClick();
        waitUntil("linked again", () -> state(main) == 1);

        // With Bluetooth closed the link fails, and tapping retry switches the adapter back on
        // before it reconnects.
        ZHFBlueToothUtils.closeBluetooth();
        waitUntil("connect failed with Bluetooth off", () -> state(main) == 3);
        main.findViewById(R.id.tv_w_bluetooth_state_connect_fail).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        waitUntil("linked after Bluetooth on", () -> state(main) == 1);
    }

    @Test
    public void deviceDetailShowsTheCameraFromTheEvents() throws Exception {
        String id = newId();
        StandInDevice camera = device("ZHF-S7", id);
        camera.setBleVersion(1, 2, 3);
        camera.setCoreVersion(10, 15, 99);
        camera.setBattery(false, 57);
        ActivityMain main = mainLinkedTo("ZHF-S7", id);
        main.findViewById(R.id.iv_main_state).performClick();
        Activity detail = next(main, ActivityDeviceDetail.class);
        // The detail screen shows versions as "V." plus dotted parts, so 10, 15, 99 reads
        // "V.10.15.99", unlike the packed form kept in SPUtils.
        waitUntil("the versions", () -> "V.10.15.99".equals(text(detail, R.id.tv_device_detail_ov)));
        assertEquals("V.1.2.3", text(detail, R.id.tv_device_detail_bluetooth));
        assertEquals("ZHF-S7", text(detail, R.id.tv_device_detail_name));
        // The shown id is the camera's Bluetooth address without colons and in lower case.
        assertEquals(camera.getAddress().replace(":", "").toLowerCase(), text(detail, R.id.tv_device_detail_id));
        assertFalse(shown(detail, R.id.ll_device_detail_connect));
        waitUntil("57%", () -> "57%".equals(text(detail, R.id.tv_w_ddb)));
        // 57% shows the normal bar; 10% switches to the low bar, and charging at 10% shows the
        // recharging bar and its icon.
        assertTrue(shown(detail, R.id.pb_w_ddb_normal));
        camera.setBattery(false, 10);
        waitUntil("low", () -> shown(detail, R.id.pb_w_ddb_low));
        camera.setBattery(true, 10);
        waitUntil("charging", () -> shown(detail, R.id.pb_w_ddb_recharging) && shown(detail, R.id.iv_w_ddb));

        camera.goAway();
        waitUntil("connecting", () -> shown(detail, R.id.ll_device_detail_connect));
        waitUntil("failed", () -> shown(detail, R.id.ll_device_detail_connect_fail));
        camera.comeBack();
        detail.findViewById(R.id.tv_device_detail_connect_fail).performClick();
        waitUntil("connected again", () -> !shown(detail, R.id.ll_device_detail_connect) && !shown(detail, R.id.ll_device_detail_connect_fail));
        // The charging blink ends with the screen.
        XFDeviceDetailView battery = detail.findViewById(R.id.xfddv_device_detail_sbattery);
        // Moving to type 2 starts the blink animator; the private "valueAnimator" field is read by
        // reflection to watch it.
        battery.setTypeAndElectricity(0, 57);
        battery.setTypeAndElectricity(2, 57);
        ValueAnimator blink = ReflectionHelpers.getField(battery, "valueAnimator");
        assertTrue(blink.isStarted());
        // Closing the screens must stop the animator, or it would keep running after the view is
        // gone.
        endScreens();
        assertFalse(blink.isStarted());
    }

    @Test
    public void unbindDropsTheLinkAndMainShowsUnbound() throws Exception {
        String id = newId();
        StandInDevice camera = device("ZHF-S8", id);
        ActivityMain main = mainLinkedTo("ZHF-S8", id);
        main.findViewById(R.id.iv_main_state).performClick();
        Activity detail = next(main, ActivityDeviceDetail.class);
        detail.findViewById(R.id.iv_device_detail_more).performClick();
        // The first choice in the more menu is unbind; confirm accepts the dialog that follows.
        TextView unbind = choice(0);
        assertEquals(app.getString(R.string.解除绑定), unbind.getText().toString());
        unbind.performClick();
        confirm();
        waitUntil("main unbound", () -> state(main) == 0);
        assertFalse(myDevices().contains(id));
        assertTrue(detail.isFinishing());
        // After the unbind the link drops and the camera advertises again.
        assertTrue(camera.isAdvertising());
        // The phone no longer keeps the bound id.
        assertEquals("", BluetoothDeviceUUID.getBluetoothDeviceUUID(app).UnRealMac);
        assertEquals(app.getString(R.string.已解除绑定), toast());
        // Three seconds later Main is still unbound and the camera free, so nothing relinks it.
        pass(3000);
        assertEquals(0, state(main));
        assertTrue(camera.isAdvertising());
    }

    /** Profiles other than the camera's: the bind screen wants exactly write(12) + notify in the last service, Main five entries and retries. */
    @Test
    public void profileChecksRejectOtherProfiles() throws Exception {
        ActivityBlueToothBind bind = open(ActivityBlueToothBind.class);
        // Each opened screen sets this static listener; calling onConnectResponse directly feeds
        // it hand-made profiles.
        onBlueToothListener kit = ReflectionHelpers.getStaticField(ZHFBlueToothUtils.class, "mOnBlueToothListener");
        UUID main = StandInDevice.MAIN_SERVICE, write = StandInDevice.MAIN_WRITE, notify = StandInDevice.MAIN_NOTIFY;
        UUID extraWrite = UUID.fromString("d44bc439-abfd-45a2-b575-925416129602");
        UUID after = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
        // A second write characteristic with property 12 in the service fails the check.
        kit.onConnectResponse(0, profile(main, chars(write, 12, extraWrite, 12, notify, 0x10)));
        assertEquals(app.getString(R.string.连接失败), toast());
        ShadowToast.reset();
        // The main service is not the last one here, so the bind screen rejects it.
        kit.onConnectResponse(0, profile(main, chars(write, 12, notify, 0x10), after, chars()));
        assertEquals(app.getString(R.string.连接失败), toast());
        pass(200);
        // Neither rejected profile opens the bind step.
        assertNull(shadowOf(bind).getNextStartedActivity());

        String id = newId();
        // Main links only when the phone stores a bound id, so one is set before it opens.
        BluetoothDeviceUUID.setBluetoothDeviceUUIDUnRealMac(app, id);
        ActivityMain home = open(ActivityMain.class);
        // Main sets its own listener, so the field is read again after it opens.
        kit = ReflectionHelpers.getStaticField(ZHFBlueToothUtils.class, "mOnBlueToothListener");
        // Here an OTA service comes first and the main service last, with the exact write and
        // notify pair.
        kit.onConnectResponse(0, profile(StandInDevice.OTA_SERVICE, chars(), main, chars(write, 12, notify, 0x10)));
        // Bluetooth stays on, and the camera is linked all the same.
        device("ZHF-S10", id);
        waitUntil("linked", () -> state(home) == 1);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /** Five failed heartbeat writes (the camera out of range before the link times out) reset the link. */
    @Test
    public void failedHeartbeatsResetTheLink() throws Exception {
        String id = newId();
        StandInDevice camera = device("ZHF-S9", id);
        ActivityMain main = mainLinkedTo("ZHF-S9", id);
        // The camera fades slowly, so heartbeat writes fail before the link itself times out.
        camera.fadeAway(600000);
        // Main's private counter of failed heartbeats, read by reflection, reaches at least 3
        // before the reset.
        waitUntil("failed heartbeats", () -> (int) ReflectionHelpers.getField(main, "failedHeartbeats") >= 3);
        waitUntil("the link reset", () -> state(main) == 2);
        // After the reset the library reports no connection to the camera's address.
        assertFalse(ZHFBlueToothUtils.getBlueToothConnectStatus(camera.getAddress()));
        camera.comeBack();
        waitUntil("linked again", () -> state(main) == 1);
    }

    private static Map<UUID, Integer> chars(Object... uuidAndProperty) {
        // A LinkedHashMap keeps the pairs in call order: chars(write, 12, notify, 0x10) gives
        // {write=12, notify=16}; an odd count of arguments throws on the last index.
        Map<UUID, Integer> c = new LinkedHashMap<>();
        for (int i = 0; i < uuidAndProperty.length; i += 2)
            c.put((UUID) uuidAndProperty[i], (Integer) uuidAndProperty[i + 1]);
        return c;
    }

    @SuppressWarnings("unchecked")
    private static BleGattProfile profile(Object... serviceAndChars) {
        // Service order is kept as given, so profile(OTA, chars(), main, ...) puts the main
        // service last, as the checks above rely on.
        Map<UUID, Map<UUID, Integer>> gatt = new LinkedHashMap<>();
        for (int i = 0; i < serviceAndChars.length; i += 2)
            gatt.put((UUID) serviceAndChars[i], (Map<UUID, Integer>) serviceAndChars[i + 1]);
        return new BleGattProfile(gatt);
    }
}
