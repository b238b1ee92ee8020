package prirelin.zhihufu.shoot;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.wifi.*;
import android.view.*;
import android.widget.*;

import org.junit.After;
import org.robolectric.shadows.*;

import java.io.*;

import prirelin.zhihufu.AppTest;
import prirelin.zhihufu.activity.*;
import prirelin.zhihufu.common.*;
import prirelin.zhihufulib.ovcamera.ZHFFileUtils;
import standin.device.StandInDevice;

import static org.robolectric.Shadows.shadowOf;
import static prirelin.zhihufu.R.id.*;

/** Helpers of the shooting tests: a linked device, the camera screen, dialogs, photos. */
public abstract class ShootBase extends AppTest {
    static final String[] AREAS = {"forehead", "leftface", "rightface", "nose", "chin"};
    private static int ids;
    protected StandInDevice device;
    protected String bindId;

    @After
    public void resumeCameraStream() {
        camera.resumeStream();
    }

    /** A logged-in user whose bound device ActivityMain has found and linked (the test button shows). */
    protected ActivityMain linkedMain() throws Exception {
        loginAs(newPhone());
        bindId = "S6" + (++ids);
        device = device("ZHF", bindId);
        return linkedMain("ZHF", bindId);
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

    /** On screen: the view and its parents visible (AppTest's shown looks at the view alone). */
    protected static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).isShown();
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

    protected static void choose(int row) {
        choice(row).performClick();
    }

    /** How many of the shot's photos, name + "rgb" and + "pl", are on the SD card. */
    protected static int saved(String name) {
        return (new File(ZHFFileUtils.ZHFTemp() + name + "rgb").exists() ? 1 : 0) + (new File(ZHFFileUtils.ZHFTemp() + name + "pl").exists() ? 1 : 0);
    }

    protected static String promptText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(tv_pd_content)).getText().toString();
    }
}
