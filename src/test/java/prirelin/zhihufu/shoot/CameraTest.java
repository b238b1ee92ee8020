/*
 * Drives the camera screen through the ShootBase helpers: linkedMain() returns a main screen
 * linked to a device, and shootOverHotspot or openShoot moves on to the camera. The camera and
 * device objects let each test change the LED, drop or resume the stream, add Wi-Fi networks or
 * make the device go away, and the test then reads the screen's panels and texts. The
 * "ConnnectMethodIsAP" preference and the phone's Wi-Fi decide which panel opens first. Tests end
 * either when the camera screen finishes and the main screen shows a toast, or when the upload
 * screen starts.
 */
package prirelin.zhihufu.shoot;

import android.content.*;
import android.graphics.*;
import android.net.wifi.*;
import android.view.*;
import android.widget.*;

import org.junit.Test;

import java.util.*;

import prirelin.zhihufu.R;
import prirelin.zhihufu.activity.*;
import prirelin.zhihufu.bean.*;
import prirelin.zhihufu.utils.*;
import prirelin.zhihufu.view.XFYearView;
import prirelin.zhihufulib.ovcamera.ZHFFileUtils;

import static org.junit.Assert.*;
import static prirelin.zhihufu.R.id.*;
import static org.robolectric.Shadows.shadowOf;

/** Opening the camera, its light, the shots and leaving the camera screen. */
public class CameraTest extends ShootBase {

    @Test
    public void hotspotModeShowsLiveVideoAndTheLightSwitchesFrames() throws Exception {
        ActivityMain main = linkedMain();
        // Over the hotspot the phone joins the network named "ZHF_" + bindId.
        ActivityShoot shoot = shootOverHotspot(main, xfbts_main);
        assertEquals("ZHF_" + bindId, phoneSsid(shoot));
        assertFalse(ActivityMain.isStopNotify);

        // rgb is the green reading of an RGB frame, used as a baseline. PL frames must read more
        // than 10 below it, and RGB frames must come back above baseline - 5.
        double rgb = green(shoot);
        click(shoot, tv_shoot_pl);
        waitUntil("PL frames", () -> camera.getLed() == 1 && green(shoot) < rgb - 10);
        assertTrue(shoot.findViewById(tv_shoot_pl).isSelected());
        assertFalse(shoot.findViewById(tv_shoot_rgb).isSelected());
        click(shoot, tv_shoot_rgb);
        waitUntil("RGB frames", () -> camera.getLed() == 0 && green(shoot) > rgb - 5);
    }

    /**
     * Waits until the given panel shows, which tells which connection route the screen chose.
     */
    private ActivityShoot openShoot(ActivityMain main, int panel) throws Exception {
        click(main, tv_w_bluetooth_state_test);
        ActivityShoot shoot = (ActivityShoot) next(main, ActivityShoot.class);
        waitUntil("the first panel", () -> shown(shoot, panel));
        return shoot;
    }

    /** Then the device, on the phone's network now, opens at once. */
    @Test
    public void wifiModeDeviceJoinsThePhonesNetworkWithThePassword() throws Exception {
        phoneOnWifi("HomeNet");
        // The phone is on HomeNet and the hotspot setting is false, so the screen asks for
        // HomeNet's password and the device joins the phone's network.
        SPUtils.put(app, "ConnnectMethodIsAP", false);
        ActivityMain main = linkedMain();
        device.addWifiNetwork("HomeNet", "secret88");
        ActivityShoot shoot = openShoot(main, ll_shoot_sta_password);
        assertEquals("HomeNet", text(shoot, tv_shoot_sta_name));
        assertFalse(shown(shoot, ll_shoot_sta_password_error));
        ((TextView) shoot.findViewById(et_shoot_sta_password)).setText("wrong");
        click(shoot, tv_shoot_sta_commit);
        waitUntil("the wrong-password line", () -> shown(shoot, ll_shoot_sta_password_error));
        assertEquals("wrong", text(shoot, et_shoot_sta_password));
        ((TextView) shoot.findViewById(et_shoot_sta_password)).setText("secret88");
        click(shoot, tv_shoot_sta_commit);
        waitUntil("live video", () -> live(shoot));
        assertFalse(shown(shoot, ll_shoot_sta_password));
        assertEquals("HomeNet", phoneSsid(shoot));
        click(shoot, iv_shoot_close);
        waitUntil("closed", shoot::isFinishing);

        // The device is now on the phone's network, so the second opening goes straight to video
        // without the password panel.
        ActivityShoot again = openShoot(main, ll_shoot_view);
        waitUntil("live video", () -> live(again));
        assertFalse(shown(again, ll_shoot_sta_password));
    }

    /** The hotspot when set so, or when the phone has no Wi-Fi. */
    @Test
    public void connectionModeFollowsTheSettingAndThePhonesWifi() throws Exception {
        // With the setting false but no Wi-Fi on the phone, the hotspot panel opens.
        SPUtils.put(app, "ConnnectMethodIsAP", false);
        ActivityMain main = linkedMain();
        ActivityShoot offWifi = openShoot(main, ll_shoot_ap);
        click(offWifi, iv_shoot_ap_cancle);
        waitUntil("closed", offWifi::isFinishing);

        phoneOnWifi("HomeNet");
        // Setting true uses the hotspot even while the phone is on Wi-Fi.
        SPUtils.put(app, "ConnnectMethodIsAP", true);
        ActivityShoot hotspot = openShoot(main, ll_shoot_ap);
        assertFalse(shown(hotspot, ll_shoot_sta_password));
    }

    @Test
    public void lostVideoReconnectsThenOffersRetryAndCancel() throws Exception {
        ActivityMain main = linkedMain();
        ActivityShoot shoot = shootOverHotspot(main, xfbts_main);
        // A dropped stream shows the reconnecting text, then the interrupt panel. After
        // resumeStream, retrying brings the video back.
        camera.dropStream();
        waitUntil("reconnecting", () -> shoot.getString(R.string.重新连接中).equals(progressText()));
        waitUntil("the interrupt panel", () -> shown(shoot, ll_shoot_connect_interrupt));
        camera.resumeStream();
        click(shoot, tv_shoot_connect_interrupt);
        waitUntil("live video", () -> live(shoot));

        camera.dropStream();
        waitUntil("the interrupt panel", () -> shown(shoot, ll_shoot_connect_interrupt));
        // Cancelling on the interrupt panel closes the camera, and main shows its toast.
        click(shoot, iv_shoot_connect_interrupt_cancle);
        waitUntil("closed", shoot::isFinishing);
        waitUntil("the main screen's toast", () -> main.getString(R.string.检测已取消).equals(toast()));
    }

    @Test
    public void deviceFailuresCloseTheCameraWithConnectionLost() throws Exception {
        ActivityMain main = linkedMain();
        ActivityShoot shoot = openShoot(main, ll_shoot_ap);
        // Gone before the connect, so opening fails and the camera closes with main's
        // connection-lost toast.
        device.goAway();
        click(shoot, tv_shoot_ap_connect);
        waitUntil("the failure text", () -> shoot.getString(R.string.打开设备失败).equals(progressText()));
        waitUntil("closed", shoot::isFinishing);
        waitUntil("the main screen's toast", () -> main.getString(R.string.连接已中断).equals(toast()));

        // Opened with no Bluetooth link (the compare tool opens the camera without checking).
        ActivityShoot unlinked = open(ActivityShoot.class);
        assertEquals(unlinked.getString(R.string.发生错误关闭中), progressText());
        waitUntil("closed", unlinked::isFinishing);
    }

    @Test
    public void fullFaceTakesFiveAreasThenAsksGenderAndBirthYear() throws Exception {
        ActivityMain main = linkedMain();
        ActivityShoot shoot = shootOverHotspot(main, xfbts_main);
        int[] prompts = {R.string.请拍摄额头, R.string.请拍摄左脸, R.string.请拍摄右脸, R.string.请拍摄鼻头, R.string.请拍摄下巴};
        for (int i = 0; i < 5; i++) {
            // next is the 1-based number of the following area. The last shot waits for the result
            // panel instead, because position 6 never appears.
            final int next = i + 2;
            assertEquals("" + (i + 1), text(shoot, tv_shoot_middle_position));
            assertEquals(shoot.getString(prompts[i]), text(shoot, tv_shoot_middle_type));
            click(shoot, iv_shoot_shoot);
            waitUntil("the next area", () -> text(shoot, tv_shoot_middle_position).equals("" + next) || shown(shoot, fl_shoot_result));
        }
        for (String area : AREAS)
            for (String light : new String[]{"rgb", "pl"}) {
                BitmapFactory.Options size = new BitmapFactory.Options();
                // Reads only the size, without decoding pixels. Each area + light image in the
                // temp folder must be 640 pixels wide.
                size.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(ZHFFileUtils.ZHFTemp() + area + light, size);
                assertEquals(area + light, 640, size.outWidth);
            }

        assertTrue(shown(shoot, fl_shoot_result));
        assertEquals(shoot.getString(R.string.男), text(shoot, tv_shoot_result_gender));
        // The result panel defaults to the male string and age 25.
        assertEquals("25", text(shoot, tv_shoot_result_age));
        click(shoot, ll_shoot_result_gender);
        // Picks the second option, which shows the female string.
        choose(1);
        assertEquals(shoot.getString(R.string.女), text(shoot, tv_shoot_result_gender));
        click(shoot, ll_shoot_result_age);
        PopupWindow years = shadowOf(app).getLatestPopupWindow();
        XFYearView wheel = years.getContentView().findViewById(xfyv_p_user_view);
        pass(100);
        // Scrolls the wheel by 90 rows of one item's height, taking 1900 as the first row, so 1990
        // is selected.
        wheel.scrollTo(0, (1990 - 1900) * ((ViewGroup) wheel.getChildAt(0)).getChildAt(0).getHeight());
        pass(500);
        years.getContentView().findViewById(tv_p_user_view).performClick();
        // The age shown is the current year minus 1990.
        assertEquals("" + (TimeUtils.nowYear() - 1990), text(shoot, tv_shoot_result_age));

        click(shoot, tv_shoot_result_commit);
        Intent upload = started(ActivityShootUpLoad.class);
        // The intent carries type 1 for the full face, gender 2 for the second option, and the
        // birth year 1990 rather than the age.
        assertEquals("1 2 1990", upload.getIntExtra("type", 0) + " " + upload.getIntExtra("Gender", 0) + " " + upload.getIntExtra("Age", 0));
        // A list of five ShootPhoto in shoot order, pointing at the temp-folder files.
        ArrayList<ShootPhoto> photos = (ArrayList<ShootPhoto>) upload.getSerializableExtra("serialmodel");
        for (int i = 0; i < 5; i++) {
            assertEquals(ZHFFileUtils.ZHFTemp() + AREAS[i] + "rgb", photos.get(i).picRgb);
            assertEquals(ZHFFileUtils.ZHFTemp() + AREAS[i] + "pl", photos.get(i).picPl);
        }
    }

    @Test
    public void singlePointPanelDiscardsTheShotOrUploadsIt() throws Exception {
        ActivityMain main = linkedMain();
        ActivityShoot shoot = shootOverHotspot(main, xfbts_main);
        // The right tab switches to a single shot, with no area prompt.
        click(shoot, tv_shoot_right);
        assertFalse(shown(shoot, tv_shoot_middle_type));
        click(shoot, iv_shoot_shoot);
        waitUntil("the result panel", () -> shown(shoot, fl_shoot_result));
        // A shot saves two "single" files (rgb and pl), and closing the result panel deletes both.
        assertEquals(2, saved("single"));
        click(shoot, iv_shoot_result_close);
        assertFalse(shown(shoot, fl_shoot_result));
        assertEquals(0, saved("single"));

        click(shoot, iv_shoot_shoot);
        waitUntil("the result panel", () -> shown(shoot, fl_shoot_result));
        click(shoot, tv_shoot_result_commit);
        Intent upload = started(ActivityShootUpLoad.class);
        // Type 2 for a single shot, the default gender 1, and the birth year for the default age
        // 25.
        assertEquals("2 1 " + (TimeUtils.nowYear() - 25), upload.getIntExtra("type", 0) + " " + upload.getIntExtra("Gender", 0) + " " + upload.getIntExtra("Age", 0));
        assertEquals(ZHFFileUtils.ZHFTemp() + "singlergb", ((ShootPhoto) upload.getSerializableExtra("serialmodel")).picRgb);
    }

    @Test
    public void leavingTheCameraClosesItAndTellsTheMainScreen() throws Exception {
        ActivityMain main = linkedMain();
        ActivityShoot shoot = shootOverHotspot(main, xfbts_main);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The hotspot's saved network, with its SSID in quotes.
        assertEquals("\"ZHF_" + bindId + "\"", wifi.getConfiguredNetworks().get(0).SSID);
        click(shoot, iv_shoot_close);
        assertEquals(shoot.getString(R.string.关闭中), progressText());
        // The screen is still open after 3900 ms of closing, so the test then waits for it to
        // finish.
        pass(3900);
        assertFalse(shoot.isFinishing());
        waitUntil("closed", shoot::isFinishing);
        assertFalse(ActivityMain.isStopNotify);
        // Closing removes the hotspot network from the phone.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        ActivityShoot again = openShoot(main, ll_shoot_ap);
        // The flag is true while the AP panel shows. Back is ignored there, and only the cancel
        // control closes the screen.
        assertTrue(ActivityMain.isStopNotify);
        again.onBackPressed();
        assertFalse(again.isFinishing());
        click(again, iv_shoot_ap_cancle);
        waitUntil("closed", again::isFinishing);
        waitUntil("the main screen's toast", () -> main.getString(R.string.检测已取消).equals(toast()));
    }
}
