package standin.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import prirelin.zhihufu.activity.ActivityWelcome;
import standin.device.StandInCamera;
import standin.device.StandInDevice;
import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of "start the app" (stand-in for an Android phone's launcher, run in Robolectric):
 * starts the stand-in server, camera and device on loopback, launches the manifest's LAUNCHER
 * activity through the launcher intent inside the app's Application, lets the 2 s splash pass and
 * then opens each screen the app starts, as Android would. Each screen is saved as a PNG under
 * target/screens and its class name is printed.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(0);
        server.start();
        System.setProperty("zhihufu.http", server.getBaseUrl());
        System.setProperty("zhihufu.event", server.getBaseUrl() + "event");
        System.setProperty("zhihufu.camera.host", "127.0.0.1");
        System.setProperty("zhihufu.camera.port", "0");
        StandInCamera camera = new StandInCamera();
        camera.start();
        StandInDevice device = new StandInDevice("ZHF-S1", "A1B2C3D4").start();
        System.out.println("stand-in server at " + server.getBaseUrl() + ", device " + device.getName());

        Application app = RuntimeEnvironment.getApplication();
        // The phone's SD card: Robolectric keeps it in a temporary folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(ActivityWelcome.class, launch).setup().get();
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int screen = 1; activity != null && screen <= 8; screen++) {
            shot(activity, new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"));
            System.out.println("screen " + screen + ": " + activity.getClass().getName());
            activity = next(app, activity);
        }
        device.stop();
        camera.stop();
        server.stop();
    }

    /**
     * Waits (up to 10 s of real time, with the main looper's clock moving on) for the app to start
     * its next screen, and opens it.
     */
    private static Activity next(Application app, Activity current) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent == null)
                intent = shadowOf(current).getNextStartedActivity();
            if (intent != null) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                return Robolectric.buildActivity(cls, intent).setup().get();
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void shot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
