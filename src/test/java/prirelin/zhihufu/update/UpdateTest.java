package prirelin.zhihufu.update;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import prirelin.zhihufu.AppTest;
import prirelin.zhihufu.R;
import prirelin.zhihufu.activity.ActivityMain;
import prirelin.zhihufu.utils.SPUtils;
import prirelin.zhihufu.utils.appupdate.PromptUpdate;
import prirelin.zhihufu.utils.bluetoothupdate.BlueToothUpdate;
import prirelin.zhihufu.utils.firmwareupdate.FirmwareUpdate;
import standin.device.StandInDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Updates: the app (PromptUpdate, UpdateChecker), the BLE chip over OTA, the camera core over the hotspot and TCP. */
public class UpdateTest extends AppTest {
    private String bindId;

    /**
     * The offers each test starts from; with them, the first test expects the main screen to open
     * with no dialog and no red dot on the More button.
     */
    @Before
    public void defaultVersions() {
        server.setAppVersion(200, "1.0.0", 1, "", null);
        server.setLanYaVersion("1.0.0", 0, 0, "", null);
        server.setWifiVersion("1.0.0", 0, 0, "", null);
    }

    /**
     * Runs the defaults again after the test so that offers a test changed do not carry into the
     * next one.
     */
    @After
    public void resetServer() {
        closeScreens();
        defaultVersions();
    }

    private void closeScreens() {
        // Dismissing comes first so that no dialog is left showing once the screens end; the later
        // checks of getLatestDialog().isShowing() depend on this.
        for (Dialog d : ShadowDialog.getShownDialogs())
            d.dismiss();
        endScreens();
    }

    /** A logged-in phone with a stand-in device bound (stored as the bind screen stores it). */
    private StandInDevice boundDevice() throws Exception {
        loginAs(newPhone());
        bindId = "U" + newPhone();
        storeBoundDevice("ZHF", bindId);
        return device("ZHF", bindId);
    }

    /** Ends the open main screen and its dialogs, and opens it again once its version check has answered. */
    private ActivityMain reopenMain() throws Exception {
        closeScreens();
        // Cleared first so that the wait below only ends when the new screen's check writes the
        // key again; otherwise the previous screen's value would end the wait at once.
        SPUtils.put(app, "updatelanya", "");
        ActivityMain main = open(ActivityMain.class);
        waitUntil("version check", () -> !"".equals(SPUtils.get(app, "updatelanya", "")));
        return main;
    }

    /** Runs the steps with the phone offline (every connection goes to a closed port); returns when a request failed. */
    private void offline(Runnable steps) throws Exception {
        ProxySelector online = ProxySelector.getDefault();
        // A one-element array, because the anonymous selector can only change a captured value
        // through a final reference.
        boolean[] failed = {false};
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI is sent to an HTTP proxy on a loopback port, so each connect fails,
                // and clients that use ProxySelector report the failure through connectFailed.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                failed[0] = true;
            }
        });
        try {
            steps.run();
            // Waits for at least one refused connect, then lets 300 ms pass so the app can act on
            // the failure before the test's checks run.
            waitUntil("a failed request", () -> failed[0]);
            pass(300);
        } finally {
            // Restored in finally so that a failed wait does not leave the later tests offline.
            ProxySelector.setDefault(online);
        }
    }

    /**
     * Builds a 3000-byte image: four ASCII magic bytes, then major, minor and patch in bytes 4 to
     * 6, then from byte 7 on the filler (byte)(i * 7), which wraps (i = 40 gives 280, stored as
     * 24). Magic needs at least four characters, or arraycopy throws. In these tests the device
     * installs ZHFB over OTA but refuses it as a core image, and refuses ZHFC over OTA.
     */
    private static byte[] firmware(String magic, int major, int minor, int patch) {
        byte[] b = new byte[3000];
        for (int i = 7; i < b.length; i++)
            b[i] = (byte) (i * 7);
        System.arraycopy(magic.getBytes(StandardCharsets.US_ASCII), 0, b, 0, 4);
        b[4] = (byte) major;
        b[5] = (byte) minor;
        b[6] = (byte) patch;
        return b;
    }

    private static <D extends Dialog> D dialog(Class<D> cls) throws Exception {
        // Only the latest dialog is matched, so an older or dismissed dialog of the same class
        // does not end the wait.
        waitUntil(cls.getSimpleName(), () -> cls.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return cls.cast(ShadowDialog.getLatestDialog());
    }

    private static boolean shown(Dialog d, int id) {
        return d.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private int stored(String key) {
        // Reads the int kept for the bound device under bindId + key, or 0 when it is unset;
        // versions read from the device are stored packed, so 1.2.3 is stored as 10203.
        return (int) SPUtils.get(app, bindId + key, 0);
    }

    @Test
    public void updateCodesRedDotAndTheStoredPromptWhenTheCheckFails() throws Exception {
        loginAs(newPhone());
        ActivityMain main = open(ActivityMain.class);
        waitUntil("start-up check", () -> !"".equals(SPUtils.get(app, "updatelanya", "")));
        // With the default offers, the start-up check raises no prompt and leaves the More button
        // unselected.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(main.findViewById(R.id.iv_main_more).isSelected());

        server.setAppVersion(304, "3.0.0", 3, "必须更新", null);
        main = reopenMain();
        // Offer 304 gives a prompt with no close link, and it selects both the More button and its
        // new-version mark.
        PromptUpdate prompt = dialog(PromptUpdate.class);
        assertFalse(shown(prompt, R.id.tv_update_delete));
        assertTrue(main.findViewById(R.id.iv_main_more).isSelected());
        assertTrue(main.findViewById(R.id.iv_main_more_new).isSelected());
        closeScreens();
        // With every request failing, the prompt still shows 3.0.0, the version kept from the last
        // answer, and still has no close link.
        offline(() -> open(ActivityMain.class));
        prompt = dialog(PromptUpdate.class);
        assertEquals("3.0.0", text(prompt, R.id.tv_update_version));
        assertFalse(shown(prompt, R.id.tv_update_delete));

        server.setAppVersion(302, "3.1.0", 4, "可选", null);
        reopenMain();
        prompt = dialog(PromptUpdate.class);
        // Offer 302 brings the close link back, and clicking it dismisses the prompt at once.
        assertTrue(shown(prompt, R.id.tv_update_delete));
        prompt.findViewById(R.id.tv_update_delete).performClick();
        assertFalse(prompt.isShowing());
        closeScreens();
        offline(() -> open(ActivityMain.class));
        // Once the optional prompt has been closed, an offline start shows no prompt; the latest
        // dialog is the one just dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void appUpdateFromMoreDownloadsAndStartsTheInstaller() throws Exception {
        loginAs(newPhone());
        ActivityMain main = open(ActivityMain.class);
        waitUntil("start-up check", () -> !"".equals(SPUtils.get(app, "updatelanya", "")));
        byte[] apk = "new app package".getBytes(StandardCharsets.UTF_8);
        server.setAppVersion(303, "2.0.0", 2, "新功能", apk);
        main.findViewById(R.id.iv_main_more).performClick();
        main.findViewById(R.id.ll_main_more_new).performClick();
        PromptUpdate prompt = dialog(PromptUpdate.class);
        assertEquals("2.0.0", text(prompt, R.id.tv_update_version));
        assertTrue(shown(prompt, R.id.tv_update_delete));
        assertTrue(main.findViewById(R.id.iv_main_more).isSelected());
        prompt.findViewById(R.id.tv_update).performClick();
        // A one-element array lets the lambda hand out the intent it polled, since
        // getNextStartedActivity takes that intent off the queue.
        Intent[] install = new Intent[1];
        waitUntil("installer", () -> (install[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File file = new File(install[0].getData().getPath());
        // The package must be written to ZhiHuFu/update/xf2.apk on external storage and must hold
        // exactly the bytes the server served.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ZhiHuFu/update/xf2.apk"), file);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void bleFirmwareGoesOverOtaAndTheDeviceReportsIt() throws Exception {
        StandInDevice device = boundDevice();
        server.setLanYaVersion("1.2.0", 0, 10200, "蓝牙", firmware("ZHFB", 1, 2, 0));
        open(ActivityMain.class);
        BlueToothUpdate d = dialog(BlueToothUpdate.class);
        // The close link shows because the second argument of the offer is 0, so the BLE update is
        // optional.
        assertTrue(shown(d, R.id.tv_wbu_state1_close));
        d.findViewById(R.id.tv_wbu_state1_download).performClick();
        // State 4 is the success panel, and the progress text of state 3 stays at 100%.
        waitUntil("OTA success", () -> shown(d, R.id.ll_wbu_state4));
        assertEquals("100%", text(d, R.id.tv_wbu_state3_progress));
        // After OTA the app reads the device again and stores 10200, which is 1.2.0 packed, the
        // version the image carried in bytes 4 to 6.
        waitUntil("new BLE version read", () -> stored("lanyaversion") == 10200);
        assertArrayEquals(new int[]{1, 2, 0}, device.getBleVersion());
    }

    /** The core firmware (version 1.1.0 offered) downloaded by the dialog on the main screen. */
    private FirmwareUpdate coreDialogDownloaded(String description, byte[] firmware) throws Exception {
        // Offers core 1.1.0, packed 10100; the helper returns once the download has reached state
        // 3, where the connect link is.
        server.setWifiVersion("1.1.0", 0, 10100, description, firmware);
        open(ActivityMain.class);
        FirmwareUpdate d = dialog(FirmwareUpdate.class);
        d.findViewById(R.id.tv_wfu_state1_download).performClick();
        waitUntil("download", () -> shown(d, R.id.ll_wfu_state3));
        return d;
    }

    @Test
    public void coreFirmwareGoesOverTheHotspotAndTcp() throws Exception {
        StandInDevice device = boundDevice();
        FirmwareUpdate d = coreDialogDownloaded("核心", firmware("ZHFC", 1, 1, 0));
        d.findViewById(R.id.tv_wfu_state3_connect).performClick();
        // State 6 is the installed panel; by then the phone has joined the device's hotspot.
        // getSSID returns the name in quotes, so they are stripped for the comparison.
        waitUntil("core installed", () -> shown(d, R.id.ll_wfu_state6));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals("ZHF_" + bindId, wifi.getConnectionInfo().getSSID().replace("\"", ""));
        assertArrayEquals(new int[]{1, 1, 0}, device.getCoreVersion());
        waitUntil("new core version read", () -> stored("firmwareversion") == 10100);
    }

    @Test
    public void firmwareVersionsAreComparedPackedAndForcedBelowMust() throws Exception {
        StandInDevice device = boundDevice();
        // The device's BLE version 1.2.3 is read and stored as 10203; the offer's second argument,
        // 10204, is above it, so the dialog has no close link.
        device.setBleVersion(1, 2, 3);
        server.setLanYaVersion("1.3.0", 10204, 10300, "", null);
        open(ActivityMain.class);
        BlueToothUpdate ble = dialog(BlueToothUpdate.class);
        assertFalse(shown(ble, R.id.tv_wbu_state1_close));
        assertEquals(10203, stored("lanyaversion"));

        server.setLanYaVersion("1.3.0", 10203, 10300, "", null);
        server.setWifiVersion("1.0.1", 10001, 10001, "", null);
        // A second argument of 10203 equals the device's version, so the BLE update can be closed.
        // The core at 1.0.0 (10000) is below its 10001, so the core dialog that follows has no
        // close link.
        reopenMain();
        ble = dialog(BlueToothUpdate.class);
        ble.findViewById(R.id.tv_wbu_state1_close).performClick();
        FirmwareUpdate core = dialog(FirmwareUpdate.class);
        assertFalse(shown(core, R.id.tv_wfu_state1_close));

        server.setLanYaVersion("1.2.3", 0, 10203, "", null);
        server.setWifiVersion("1.0.0", 10001, 10000, "", null);
        // Zeroed so that the wait sees the version read by this new screen.
        SPUtils.put(app, bindId + "firmwareversion", 0);
        reopenMain();
        waitUntil("versions read", () -> stored("firmwareversion") == 10000);
        pass(300);
        // Both offers equal the device's versions, so the test expects no dialog, although 10001
        // is above the core's 10000; pass(300) gives a dialog time to appear if one were coming.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void otaRejectedByTheDeviceFailsAndRetries() throws Exception {
        StandInDevice device = boundDevice();
        server.setLanYaVersion("1.2.0", 0, 10200, "", firmware("ZHFC", 1, 2, 0));
        open(ActivityMain.class);
        BlueToothUpdate d = dialog(BlueToothUpdate.class);
        d.findViewById(R.id.tv_wbu_state1_download).performClick();
        waitUntil("OTA failure", () -> shown(d, R.id.ll_wbu_state5));
        assertTrue(shown(d, R.id.tv_wbu_state5_refresh));
        assertFalse(shown(d, R.id.tv_wbu_state5_refresh_fail));
        d.findViewById(R.id.tv_wbu_state5_refresh).performClick();
        // Retry goes straight back to the progress state 3 and fails the same way; the BLE version
        // stays at 1.0.0.
        assertTrue(shown(d, R.id.ll_wbu_state3));
        waitUntil("OTA failure again", () -> shown(d, R.id.ll_wbu_state5));
        assertArrayEquals(new int[]{1, 0, 0}, device.getBleVersion());
    }

    @Test
    public void coreTransferStatusesPortsAndTimeouts() throws Exception {
        StandInDevice device = boundDevice();
        FirmwareUpdate d = coreDialogDownloaded("", firmware("ZHFB", 1, 1, 0));
        // The first port of the list is taken: the transfer fails at once.
        ServerSocket busy = null;
        try {
            // If something else already holds port 2001, the bind fails and busy stays null; the
            // port is taken either way, which is all this step needs.
            busy = new ServerSocket(2001);
        } catch (BindException taken) {
        }
        d.findViewById(R.id.tv_wfu_state3_connect).performClick();
        waitUntil("port failure", () -> shown(d, R.id.ll_wfu_state7));
        // The transfer failed before any byte was sent, so the progress reads 0%.
        assertEquals("0%", text(d, R.id.tv_wfu_state5_progress));
        if (busy != null)
            busy.close();
        // Retry on the next port: the device takes the file, finds it is not a core image and says FAIL.
        d.findViewById(R.id.iv_wfu_state7_refresh).performClick();
        d.findViewById(R.id.tv_wfu_state3_connect).performClick();
        // 99% marks a transfer whose bytes all went through but which the device refused.
        waitUntil("device FAIL", () -> shown(d, R.id.ll_wfu_state7) && text(d, R.id.tv_wfu_state5_progress).equals("99%"));
        // The device cannot reach the phone's address: its 0x8F stretches the 10 s timeout to 20 s.
        device.setPhoneReachable(false);
        d.findViewById(R.id.iv_wfu_state7_refresh).performClick();
        d.findViewById(R.id.tv_wfu_state3_connect).performClick();
        waitUntil("installing", () -> shown(d, R.id.ll_wfu_state5));
        // 15 s is past the usual 10 s but within 20 s, so the dialog is still installing; 6 s more
        // makes 21 s, and the failure state shows.
        pass(15000);
        assertTrue(shown(d, R.id.ll_wfu_state5));
        pass(6000);
        assertTrue(shown(d, R.id.ll_wfu_state7));
        // Off the hotspot and unable to join it: the connect-failed state with its retry.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // An empty WifiInfo takes the phone off the hotspot, and the addNetwork failure stops it
        // from joining again.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wifi).setAddNetworkFailure();
        d.findViewById(R.id.iv_wfu_state7_refresh).performClick();
        d.findViewById(R.id.tv_wfu_state3_connect).performClick();
        waitUntil("join failure", () -> shown(d, R.id.ll_wfu_state4_2));
        // None of the failed transfers changed the core version.
        assertArrayEquals(new int[]{1, 0, 0}, device.getCoreVersion());
    }
}
