/*
 * Drives the before/after compare tool end to end. Some tests reach it from a main screen linked
 * over Bluetooth to a fake device; others open the compare screen straight away, over photo files
 * that earlier shots left in the temp folder. The Compare1/Compare2 rgb and pl file pairs are
 * shared between the tests and the screens. Shots fill slots, the upload sends both pairs and
 * deletes them, and deletes remove single pairs. The result screen is also opened directly with
 * hand-built MyCompare entries, and each row's arrow image is read out of Glide's request to check
 * how level changes are shown.
 */
package prirelin.zhihufu.compare;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedDrawable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import prirelin.zhihufu.AppTest;
import prirelin.zhihufu.R;
import prirelin.zhihufu.activity.ActivityCompare;
import prirelin.zhihufu.activity.ActivityCompareResult;
import prirelin.zhihufu.activity.ActivityMain;
import prirelin.zhihufu.activity.ActivityShoot;
import prirelin.zhihufu.activity.ActivityShootUpLoad;
import prirelin.zhihufu.activity.ActivityView;
import prirelin.zhihufu.bean.DistinguishResultList;
import prirelin.zhihufu.bean.MyCompare;
import prirelin.zhihufu.bean.ShootPhoto;
import prirelin.zhihufu.bean.ViewPhotoModel;
import prirelin.zhihufu.eventbus.BaseEventActivity;
import prirelin.zhihufu.eventbus.BaseEventActivityCompare;
import prirelin.zhihufulib.bluetooth.ZHFBlueToothUtils;
import prirelin.zhihufulib.ovcamera.ZHFFileUtils;
import standin.device.StandInDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the before/after compare tool, from the main screen's menu to the compare result. */
public class CompareTest extends AppTest {
    /**
     * Set by connectedMain, which the device-dropping test needs so it can move the device out of
     * and back into range.
     */
    private StandInDevice device;

    /** The main screen with a bound stand-in device that it finds and links over Bluetooth. */
    private ActivityMain connectedMain() throws Exception {
        loginAs(newPhone());
        // nanoTime modulo 100000 gives a bind id of "C" plus up to five digits, for example
        // "C4821", so the id changes from run to run.
        String bindId = "C" + System.nanoTime() % 100000;
        device = device("ZHF-C", bindId);
        // The adapter is turned on in the shadow before linkedMain, so the main screen can scan
        // for and link the device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityMain main = linkedMain("ZHF-C", bindId);
        pass(300);
        return main;
    }

    /** Listens beside the compare screen for the connection state that the main screen broadcasts. */
    public static class States {
        /**
         * Events arrive on the main thread while the test thread polls, so a copy-on-write list
         * lets waitUntil read it without locking.
         */
        final List<Integer> seen = new CopyOnWriteArrayList<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(BaseEventActivity event) {
            // Only events whose data is -100 are kept. Their type is the connection state: the
            // tests post type 1 for a link and type 2 for no device.
            if (Integer.valueOf(-100).equals(event.getEventData()))
                seen.add(event.getType());
        }
    }

    /**
     * The more menu is opened before its compare entry is tapped, which is the order a user
     * follows on the main screen.
     */
    private ActivityCompare openCompare(ActivityMain main) throws Exception {
        main.findViewById(R.id.iv_main_more).performClick();
        main.findViewById(R.id.ll_main_more_compare).performClick();
        ActivityCompare compare = (ActivityCompare) next(main, ActivityCompare.class);
        States states = new States();
        // The listener is registered only after the compare screen exists and is removed once type
        // 1 is seen. It must not stay on the default bus, or it would keep collecting events in
        // later tests.
        EventBus.getDefault().register(states);
        waitUntil("the compare screen to hear of the link", () -> states.seen.contains(1));
        EventBus.getDefault().unregister(states);
        return compare;
    }

    /** Taps a slot (as a finger would: only if enabled), joins the hotspot and presses the shutter. */
    private ActivityShoot shoot(ActivityCompare compare, int slot) throws Exception {
        // The slot is tapped through the enabled check, so a slot that is still locked fails here
        // instead of opening the camera.
        click(compare, slot);
        ActivityShoot shoot = (ActivityShoot) next(compare, ActivityShoot.class);
        waitUntil("the hotspot prompt", () -> shown(shoot, R.id.ll_shoot_ap));
        click(shoot, R.id.tv_shoot_ap_connect);
        // The video view is the first child of ll_shoot_view, and the shutter is pressed only once
        // it is visible.
        View video = ((ViewGroup) shoot.findViewById(R.id.ll_shoot_view)).getChildAt(0);
        waitUntil("the video", () -> video.getVisibility() == View.VISIBLE);
        click(shoot, R.id.iv_shoot_shoot);
        // The shot is only complete when the shoot screen finishes, which is also when the compare
        // screen gets the photo back.
        waitUntil("the shoot screen to close", shoot::isFinishing);
        return shoot;
    }

    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // View.performClick runs the listener even on a disabled view, so without this check a
        // disabled button would still act.
        assertTrue(a.getResources().getResourceEntryName(id) + " is enabled", v.isEnabled());
        v.performClick();
    }

    private static File temp(String name) {
        // ZHFTemp() is joined to the name by plain string concatenation, with no separator added.
        return new File(ZHFFileUtils.ZHFTemp() + name);
    }

    /**
     * Reads the whole response into memory in 8 KB chunks, stopping when read returns -1 at the
     * end of the stream.
     */
    private static byte[] get(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; )
                out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Each level row i gets Dimension dimensions[i], Level levels[i], DimensionDesc "维度" plus the
     * dimension, and LevelAbout type plus "级" plus the level. For example, entry(1, {1}, {2})
     * gives "维度1" and "1级2". The dimensions array must be at least as long as levels.
     */
    private static MyCompare entry(int type, int[] dimensions, int[] levels) {
        MyCompare m = new MyCompare();
        m.Type = type;
        m.photo_rgb = "rgb" + type;
        m.photo_pl = "pl" + type;
        m.LevelInfos = new DistinguishResultList[levels.length];
        for (int i = 0; i < levels.length; i++) {
            DistinguishResultList l = m.LevelInfos[i] = new DistinguishResultList();
            l.Dimension = dimensions[i];
            l.Level = levels[i];
            l.DimensionDesc = "维度" + dimensions[i];
            l.LevelAbout = type + "级" + levels[i];
        }
        return m;
    }

    /** Opens the result screen with the entries, as the upload screen does. */
    private ActivityCompareResult result(MyCompare... entries) {
        Intent intent = new Intent(app, ActivityCompareResult.class);
        // The extra is an ArrayList so that it goes into the intent as a Serializable under
        // "serialmodel", the key the result screen reads.
        intent.putExtra("serialmodel", new ArrayList<>(Arrays.asList(entries)));
        return open(ActivityCompareResult.class, intent);
    }

    private static View row(Activity a, int i) {
        // Rows are the children of ll_compare_result_add in entry order, so i is also the index
        // into LevelInfos.
        return ((ViewGroup) a.findViewById(R.id.ll_compare_result_add)).getChildAt(i);
    }

    /** The arrow image a row asks for once it has loaded (0 when hidden). Glide keeps the request's model private. */
    private static int arrow(View row) throws Exception {
        ImageView iv = row.findViewById(R.id.iv_compare_result_right);
        // A hidden arrow means no level change, which is returned as 0 and matches the 0 entries
        // in the expected-arrow arrays.
        if (iv.getVisibility() != View.VISIBLE)
            return 0;
        waitUntil("the arrow to load", () -> iv.getDrawable() instanceof BitmapDrawable);
        // Glide keeps its request in the view's tag. The request's private model field holds the
        // mipmap resource id that was loaded.
        Object request = iv.getTag();
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return (Integer) model.get(request);
    }

    @Test
    public void compareOpensOnlyWhileTheDeviceIsConnected() throws Exception {
        // Both pairs are shot before the main screen opens, so the compare screen, once it is
        // reached, restores them from the temp folder.
        shot("Compare1");
        shot("Compare2");
        ActivityMain main = connectedMain();
        device.goAway();
        // The link must actually drop before the menu entry is tapped; pass(300) then lets the
        // main screen react to the change.
        waitUntil("the link to drop", () -> !ZHFBlueToothUtils.getBlueToothConnectStatus(device.getAddress()));
        pass(300);
        main.findViewById(R.id.ll_main_more_compare).performClick();
        // With no link, the entry only shows a toast and starts no activity, which the null
        // next-started activity confirms.
        assertEquals(main.getString(R.string.请确定设备已连接), toast());
        assertNull(shadowOf(main).getNextStartedActivity());

        device.comeBack();
        waitUntil("the device to link again", () -> ZHFBlueToothUtils.getBlueToothConnectStatus(device.getAddress()));
        pass(300);
        ActivityCompare compare = openCompare(main);
        // The shots left in the temp folder are back in their slots.
        assertTrue(shown(compare, R.id.riv_compare_top) && shown(compare, R.id.iv_compare_top_delete));
        assertTrue(shown(compare, R.id.riv_compare_after) && shown(compare, R.id.iv_compare_after_delete));
        assertTrue(compare.findViewById(R.id.fl_compare_after).isEnabled());
        assertTrue(compare.findViewById(R.id.tv_compare_result).isEnabled());
    }

    @Test
    public void beforeAndAfterShotsComeBackToTheirSlots() throws Exception {
        ActivityCompare compare = openCompare(connectedMain());
        // With no photos yet, only the before slot is open: after needs a before photo, and
        // compare needs both.
        assertFalse(compare.findViewById(R.id.fl_compare_after).isEnabled());
        assertFalse(compare.findViewById(R.id.tv_compare_result).isEnabled());

        ActivityShoot before = shoot(compare, R.id.fl_compare_top);
        assertFalse(shown(before, R.id.fl_shoot_botoom)); // compare mode: no mode bar
        // The before rgb bytes are kept so that, after the second shot, the test can check that
        // shooting the after slot leaves the before files untouched.
        byte[] rgb = Files.readAllBytes(temp("Compare1rgb").toPath());
        assertTrue(rgb.length > 0 && temp("Compare1pl").length() > 0);
        assertTrue(shown(compare, R.id.riv_compare_top) && shown(compare, R.id.iv_compare_top_delete));
        assertTrue(compare.findViewById(R.id.fl_compare_after).isEnabled());
        assertFalse(compare.findViewById(R.id.tv_compare_result).isEnabled());

        shoot(compare, R.id.fl_compare_after);
        assertTrue(temp("Compare2rgb").length() > 0 && temp("Compare2pl").length() > 0);
        assertArrayEquals(rgb, Files.readAllBytes(temp("Compare1rgb").toPath()));
        assertTrue(shown(compare, R.id.riv_compare_after) && shown(compare, R.id.iv_compare_after_delete));
        assertTrue(compare.findViewById(R.id.tv_compare_result).isEnabled());
        ImageView after = compare.findViewById(R.id.riv_compare_after);
        // The after slot shows its photo through a RoundedDrawable that is loaded asynchronously,
        // so the test waits for it before reading the source bitmap.
        waitUntil("the after photo to show", () -> after.getDrawable() instanceof RoundedDrawable);
        assertNotNull(((RoundedDrawable) after.getDrawable()).getSourceBitmap());
    }

    @Test
    public void deletingAPhotoRemovesItsFiles() throws Exception {
        shot("Compare1");
        shot("Compare2");
        // Opened directly, with no link: restoring the photos and deleting them need no device.
        ActivityCompare compare = open(ActivityCompare.class);
        click(compare, R.id.iv_compare_after_delete);
        assertFalse(temp("Compare2rgb").exists() || temp("Compare2pl").exists());
        assertFalse(shown(compare, R.id.riv_compare_after) || shown(compare, R.id.iv_compare_after_delete));
        // Removing the after pair disables compare but keeps the after slot open, because the
        // before pair is still there.
        assertFalse(compare.findViewById(R.id.tv_compare_result).isEnabled());
        assertTrue(compare.findViewById(R.id.fl_compare_after).isEnabled());

        click(compare, R.id.iv_compare_top_delete);
        assertFalse(temp("Compare1rgb").exists() || temp("Compare1pl").exists());
        assertFalse(shown(compare, R.id.riv_compare_top));
        // Removing the before pair also locks the after slot again.
        assertFalse(compare.findViewById(R.id.fl_compare_after).isEnabled());
    }

    @Test
    public void compareSendsBothPairsAndOpensTheResult() throws Exception {
        loginAs(newPhone());
        // Before and after: the camera shoots a pale smooth skin, then a dark red coarse one.
        try {
            // The system property makes the camera return the given image file. The finally block
            // clears it so later tests get the default picture.
            System.setProperty("standin.camera.picture", picture(false));
            shot("Compare1");
            System.setProperty("standin.camera.picture", picture(true));
            shot("Compare2");
        } finally {
            System.clearProperty("standin.camera.picture");
        }
        // names is ordered before-rgb, before-pl, after-rgb, after-pl, so pair i sits at i*2 and
        // i*2+1.
        String[] names = {"Compare1rgb", "Compare1pl", "Compare2rgb", "Compare2pl"};
        byte[][] photos = new byte[4][];
        // The bytes are read now because a successful compare deletes all four files, which is
        // asserted further down.
        for (int i = 0; i < 4; i++)
            photos[i] = Files.readAllBytes(temp(names[i]).toPath());
        ActivityCompare compare = open(ActivityCompare.class);
        click(compare, R.id.tv_compare_result);
        Activity upload = next(compare, ActivityShootUpLoad.class);
        ActivityCompareResult result = (ActivityCompareResult) next(upload, ActivityCompareResult.class);
        // The compare and upload screens both finish, so going back from the result does not land
        // on them.
        assertTrue(compare.isFinishing() && upload.isFinishing());

        ArrayList<MyCompare> got = (ArrayList<MyCompare>) result.getIntent().getSerializableExtra("serialmodel");
        assertEquals(2, got.size());
        for (int i = 0; i < 2; i++) {
            MyCompare m = got.get(i);
            // Entry i has Type i+1: the first is the before pair (Type 1), the second the after
            // pair (Type 2).
            assertEquals(i + 1, m.Type);
            // rgb_hlq/pl_hlq are the before pair, rgb_hlh/pl_hlh the after pair; the server serves what it got.
            assertArrayEquals(photos[i * 2], get(m.photo_rgb));
            assertArrayEquals(photos[i * 2 + 1], get(m.photo_pl));
            // Each entry carries six level rows, which become the six result rows checked below.
            assertEquals(6, m.LevelInfos.length);
        }
        for (String name : names)
            assertFalse(name, temp(name).exists());
        ViewGroup rows = result.findViewById(R.id.ll_compare_result_add);
        assertEquals(6, rows.getChildCount());
        int arrows = 0;
        for (int i = 0; i < 6; i++) {
            // Both the dimension label and the left text come from the before entry; the right
            // text comes from the after entry.
            assertEquals(got.get(0).LevelInfos[i].DimensionDesc, text(row(result, i), R.id.tv_compare_type_left));
            assertEquals(got.get(0).LevelInfos[i].LevelAbout, text(row(result, i), R.id.tv_compare_result_left));
            assertEquals(got.get(1).LevelInfos[i].LevelAbout, text(row(result, i), R.id.tv_compare_result_right));
            arrows += arrow(row(result, i)) != 0 ? 1 : 0;
        }
        // The two skins differ in color and grain, so at least one of the six dimensions should
        // show a change arrow.
        assertTrue("the two skins compare with arrows", arrows > 0);
    }

    /** An image file of skin for the stand-in camera: plain pale, or dark red with a coarse grain. */
    private static String picture(boolean coarse) throws Exception {
        // The 160 by 120 image is filled pixel by pixel. Pale is the flat color 0xF2DED2. Coarse
        // draws red from 110 to 199, green from 40 to 89 and blue from 35 to 74, with seed 7, so
        // the grain is the same on every run.
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Random grain = new Random(7);
        for (int y = 0; y < 120; y++)
            for (int x = 0; x < 160; x++)
                image.setRGB(x, y, coarse ? (110 + grain.nextInt(90)) << 16 | (40 + grain.nextInt(50)) << 8 | (35 + grain.nextInt(40)) : 0xF2DED2);
        // The path goes back through a system property, so the image is written to a real temp
        // file rather than kept in memory.
        File file = File.createTempFile("skin", ".png");
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    @Test
    public void resultShowsRowsOpensThePhotosAndGoesBackToCompare() throws Exception {
        int[] dims = {1, 2, 3, 4, 5, 6};
        // Before levels {1,2,0,3,2,2} against after levels {2,2,0,1,2,2}. Row 0 goes from 1 to 2
        // and expects compare_result_down. Row 3 goes from 3 to 1 and expects
        // compare_result_up_more. Row 2 stays at 0 and has no arrow.
        ActivityCompareResult result = result(entry(1, dims, new int[]{1, 2, 0, 3, 2, 2}),
                entry(2, dims, new int[]{2, 2, 0, 1, 2, 2}));
        assertEquals(6, ((ViewGroup) result.findViewById(R.id.ll_compare_result_add)).getChildCount());
        View water = row(result, 0);
        assertEquals("维度1", text(water, R.id.tv_compare_type_left));
        assertEquals("1级1", text(water, R.id.tv_compare_result_left));
        assertEquals("维度1", text(water, R.id.tv_compare_type_right));
        assertEquals("2级2", text(water, R.id.tv_compare_result_right));
        assertEquals(R.mipmap.compare_result_down, arrow(water));
        assertEquals(R.mipmap.compare_result_up_more, arrow(row(result, 3)));
        assertEquals(0, arrow(row(result, 2)));

        click(result, R.id.tv_compare_result_view);
        ActivityView view = (ActivityView) next(result, ActivityView.class);
        // The view screen gets one ViewPhotoModel per entry, named with the before and after
        // strings, and carries the photo URLs through unchanged.
        ArrayList<ViewPhotoModel> pairs = (ArrayList<ViewPhotoModel>) view.getIntent().getSerializableExtra("serialmodel");
        assertEquals(2, pairs.size());
        assertEquals(result.getString(R.string.护理前), pairs.get(0).Name);
        assertEquals("rgb1", pairs.get(0).Photo_rgb);
        assertEquals("pl1", pairs.get(0).Photo_pl);
        assertEquals(result.getString(R.string.护理后), pairs.get(1).Name);
        assertEquals("rgb2", pairs.get(1).Photo_rgb);
        // The position reads "1/2" and the title reads the first pair's name, so the viewer starts
        // on the before pair.
        assertEquals("1/2", ((TextView) view.findViewById(R.id.tv_view_position)).getText().toString());
        assertEquals(pairs.get(0).Name, ((TextView) view.findViewById(R.id.tv_view)).getText().toString());

        click(result, R.id.iv_wt_back);
        assertTrue(result.isFinishing());
        // Going back from the result reopens the compare tool rather than simply closing.
        next(result, ActivityCompare.class);
    }

    @Test
    public void slotsOpenInOrderAndCompareNeedsBothPhotos() throws Exception {
        // An after shot without a before shot, or half a pair, is not restored.
        shot("Compare2");
        // Compare2 is shot first and Compare1 loses its pl file, so there is no complete before
        // pair. Because of that, neither slot is restored, not even the complete after pair.
        shot("Compare1");
        temp("Compare1pl").delete();
        ActivityCompare compare = open(ActivityCompare.class);
        assertFalse(shown(compare, R.id.riv_compare_top) || shown(compare, R.id.riv_compare_after));
        assertFalse(compare.findViewById(R.id.fl_compare_after).isEnabled());
        assertFalse(compare.findViewById(R.id.tv_compare_result).isEnabled());

        // Without a connected device a slot does not open the camera: the screen closes.
        new BaseEventActivity(-100, 2).post();
        click(compare, R.id.fl_compare_top);
        assertEquals(compare.getString(R.string.请确定设备已连接), toast());
        assertTrue(compare.isFinishing());
        assertNull(shadowOf(compare).getNextStartedActivity());

        // Deleting the before photo keeps the after photo but closes its slot; a new before photo opens both.
        shot("Compare1");
        compare = open(ActivityCompare.class);
        ShootPhoto after = new ShootPhoto();
        after.picRgb = temp("Compare2rgb").getPath();
        after.picPl = temp("Compare2pl").getPath();
        // The photos are handed to the compare screen the way the shoot screen returns them: slot
        // 1 is after and slot 0 is before.
        new BaseEventActivityCompare(after, 1).post();
        assertTrue(compare.findViewById(R.id.tv_compare_result).isEnabled());
        click(compare, R.id.iv_compare_top_delete);
        assertTrue(shown(compare, R.id.riv_compare_after));
        // The after photo stays on screen, but its slot locks and compare turns off until a before
        // photo comes back.
        assertFalse(compare.findViewById(R.id.fl_compare_after).isEnabled());
        assertFalse(compare.findViewById(R.id.tv_compare_result).isEnabled());
        shot("Compare1");
        ShootPhoto before = new ShootPhoto();
        before.picRgb = temp("Compare1rgb").getPath();
        before.picPl = temp("Compare1pl").getPath();
        new BaseEventActivityCompare(before, 0).post();
        assertTrue(compare.findViewById(R.id.fl_compare_after).isEnabled());
        assertTrue(compare.findViewById(R.id.tv_compare_result).isEnabled());
    }

    @Test
    public void aFailedCompareKeepsThePhotosAndBadResultsGoBack() throws Exception {
        shot("Compare1");
        shot("Compare2");
        ActivityCompare compare = open(ActivityCompare.class);
        // The after pl file is deleted after the screen has restored both slots, so the upload
        // fails on the missing file.
        temp("Compare2pl").delete();
        click(compare, R.id.tv_compare_result);
        Activity upload = next(compare, ActivityShootUpLoad.class);
        assertTrue(shown(upload, R.id.fl_shoot_upload_fail));
        click(upload, R.id.tv_shoot_upload_fail_cancel);
        assertTrue(upload.isFinishing());
        // Cancelling the failed upload keeps the three files that are left, so the user can try
        // again.
        assertTrue(temp("Compare1rgb").exists() && temp("Compare1pl").exists() && temp("Compare2rgb").exists());

        // A result without two entries is not shown: back to the compare tool.
        Activity result = result(entry(1, new int[]{1}, new int[]{0}));
        assertTrue(result.isFinishing());
        next(result, ActivityCompare.class);
        // Nor one whose before entry, listed second, has no levels.
        MyCompare noLevels = entry(1, new int[]{}, new int[]{});
        // LevelInfos is set to null, because entry always builds an array, even an empty one.
        noLevels.LevelInfos = null;
        Activity noBefore = result(entry(2, new int[]{1}, new int[]{0}), noLevels);
        assertTrue(noBefore.isFinishing());
    }

    @Test
    public void arrowFollowsTheLevelChangeWithOilFoldedAroundBalanced() throws Exception {
        // Each row is checked against the arrows array at the same index. In dimension 1, going
        // from 1 to 3 expects down_more, 1 to 2 down, 2 to 2 none, 3 to 2 up and 4 to 0 up_more.
        // In dimension 2, going from 0 to 4 expects none, 2 to 3 down, 1 to 2 up, 2 to 0 down_more
        // and 4 to 2 up_more.
        int[] dims = {1, 1, 1, 1, 1, 2, 2, 2, 2, 2};
        int[] before = {1, 1, 2, 3, 4, 0, 2, 1, 2, 4};
        int[] after = {3, 2, 2, 2, 0, 4, 3, 2, 0, 2};
        int[] arrows = {R.mipmap.compare_result_down_more, R.mipmap.compare_result_down, 0,
                R.mipmap.compare_result_up, R.mipmap.compare_result_up_more,
                0, R.mipmap.compare_result_down, R.mipmap.compare_result_up,
                R.mipmap.compare_result_down_more, R.mipmap.compare_result_up_more};
        // The after entry first: the before entry (Type 1) still goes on the left.
        ActivityCompareResult result = result(entry(2, dims, after), entry(1, dims, before));
        for (int i = 0; i < dims.length; i++) {
            // The left column reads "1级" plus the before level, even though the Type 1 entry was
            // passed second.
            assertEquals("1级" + before[i], text(row(result, i), R.id.tv_compare_result_left));
            assertEquals("row " + i, arrows[i], arrow(row(result, i)));
        }
    }
}
