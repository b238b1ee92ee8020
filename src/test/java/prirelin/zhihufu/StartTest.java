/*
 * Checks where the app's launcher entry leads on a cold start. The launch helper first checks that
 * the package's launch intent names ActivityWelcome, then opens that screen. Each test then lets
 * time pass and asserts the next screen: login when nobody is logged in, or main when a user is
 * logged in. In the second case the device bound on the server must end up in the stored Bluetooth
 * device record.
 */
package prirelin.zhihufu;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import prirelin.zhihufu.activity.ActivityLogin;
import prirelin.zhihufu.activity.ActivityMain;
import prirelin.zhihufu.activity.ActivityWelcome;
import prirelin.zhihufu.common.BluetoothDeviceUUID;

import static org.junit.Assert.assertEquals;

/** The start: the launcher intent opens the splash inside the app's Application, then login or main. */
public class StartTest extends AppTest {

    private Activity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher activity changes, before any screen is opened
        // with the intent.
        assertEquals(ActivityWelcome.class.getName(), launch.getComponent().getClassName());
        return open(ActivityWelcome.class, launch);
    }

    @Test
    public void notLoggedInOpensLogin() throws Exception {
        Activity welcome = launch();
        // The next screen is only looked for after 2100 ms have passed, so this must be longer
        // than the welcome screen's wait.
        pass(2100);
        next(welcome, ActivityLogin.class);
    }

    @Test
    public void loggedInFetchesDevicesAndOpensMain() throws Exception {
        loginAs(newPhone());
        // The binding is posted before launch, so the device list that the welcome screen fetches
        // already holds Mac B1D2 and Name ZHF-S1, which the last two asserts read back.
        post("User2/DeviceBind", "Mac=B1D2&Name=ZHF-S1");
        Activity welcome = launch();
        pass(2100);
        next(welcome, ActivityMain.class);
        assertEquals("ZHF-S1", BluetoothDeviceUUID.getBluetoothDeviceUUID(app).Name);
        assertEquals("B1D2", BluetoothDeviceUUID.getBluetoothDeviceUUID(app).UnRealMac);
    }
}
