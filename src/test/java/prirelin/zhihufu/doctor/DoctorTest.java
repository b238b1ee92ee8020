/*
 * Runs doctor-account flows as a freshly registered doctor. doctor() adds the number to the test
 * server and logs in. record() writes a local DefineModel with real photo files, and define()
 * opens the form on that record. fill() drives the form until upload is enabled, and level() is
 * the value chosen for each grid cell, so later checks can recompute what was sent and what was
 * saved. Every test calls doctor() first, so the phone field always holds the current test's
 * account, which the upload test uses to log in a second time.
 */
package prirelin.zhihufu.doctor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import prirelin.zhihufu.AppTest;
import prirelin.zhihufu.R;
import prirelin.zhihufu.activity.ActivityDefine;
import prirelin.zhihufu.activity.ActivityMain;
import prirelin.zhihufu.activity.ActivityShoot;
import prirelin.zhihufu.activity.ActivityView;
import prirelin.zhihufu.bean.DefineModel;
import prirelin.zhihufu.bean.ShootPhoto;
import prirelin.zhihufu.utils.TimeUtils;
import prirelin.zhihufu.view.MRadioGroupView;
import prirelin.zhihufu.view.XFPrompt;
import prirelin.zhihufulib.ovcamera.ZHFFileUtils;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Doctor accounts: history on the main screen, the five-area shoot, the define form and its upload. */
public class DoctorTest extends AppTest {
    /**
     * Areas in shoot order. record() and the assertions build file paths as time + area + light,
     * so index i is the i-th area shot and index 4 is the last.
     */
    private static final String[] AREAS = {"forehead", "leftface", "rightface", "nose", "chin"};
    /** The grid's rows as the screen lays them out: water, oil, sensitive, pore, white, elastic. */
    private static final int[][] GRID = {
            {R.id.activity_define_water0, R.id.activity_define_water1, R.id.activity_define_water2, R.id.activity_define_water3, R.id.activity_define_water4},
            {R.id.activity_define_oil0, R.id.activity_define_oil1, R.id.activity_define_oil2, R.id.activity_define_oil3, R.id.activity_define_oil4},
            {R.id.activity_define_sensitive0, R.id.activity_define_sensitive1, R.id.activity_define_sensitive2, R.id.activity_define_sensitive3, R.id.activity_define_sensitive4},
            {R.id.activity_define_pore0, R.id.activity_define_pore1, R.id.activity_define_pore2, R.id.activity_define_pore3, R.id.activity_define_pore4},
            {R.id.activity_define_white0, R.id.activity_define_white1, R.id.activity_define_white2, R.id.activity_define_white3, R.id.activity_define_white4},
            {R.id.activity_define_elastic0, R.id.activity_define_elastic1, R.id.activity_define_elastic2, R.id.activity_define_elastic3, R.id.activity_define_elastic4}};
    /**
     * Number of the account made by the latest doctor() call. The upload test verifies this same
     * number again to end the app's session, then logs back in with it.
     */
    private String phone;

    /** A new doctor account, logged in, with its own history database. */
    private long doctor() throws Exception {
        phone = newPhone();
        server.addDoctor(phone);
        // Returns loginAs's id. The upload test matches it against SaleUserId to find its own
        // record among those the server received.
        return loginAs(phone);
    }

    /** A local record saved as the shoot saves it, with its photo files ("shots" pairs). */
    private DefineModel record(long time, int shots) throws Exception {
        // Builds the photo list in the shoot's format: a Gson JSON array of ShootPhoto, each
        // holding one rgb path and one pl path.
        List<ShootPhoto> photos = new ArrayList<>();
        // shots must be between 0 and 5, since AREAS[5] would throw. Four shots leaves chin out,
        // which is how the history test makes an incomplete record.
        for (int i = 0; i < shots; i++) {
            ShootPhoto p = new ShootPhoto();
            // For time 3000 this writes "3000foreheadrgb" and "3000foreheadpl" in the camera temp
            // folder, so records with different times never share files.
            p.picRgb = file(time + AREAS[i] + "rgb");
            p.picPl = file(time + AREAS[i] + "pl");
            photos.add(p);
        }
        DefineModel m = new DefineModel();
        m.time = time;
        m.images = new Gson().toJson(photos);
        m.save(app, time);
        return m;
    }

    private static String file(String name) throws Exception {
        String path = ZHFFileUtils.ZHFTemp() + name;
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The file's content is its own name, so every file is non-empty. The checks later
            // look only at existence and a length above zero.
            out.write(name.getBytes("UTF-8"));
        }
        return path;
    }

    private ActivityDefine define(DefineModel m) {
        // Passes the record as a Serializable under "serialmodel", the same key the history list
        // puts on the intent when it opens a record.
        return open(ActivityDefine.class, new Intent(app, ActivityDefine.class).putExtra("serialmodel", m));
    }

    /**
     * The generic return lets callers assign to any View subtype without a cast. A wrong type
     * fails with ClassCastException at the call site.
     */
    private static <V extends View> V view(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Clicks the child whose view id equals index. The radio groups use the levels 0 to 4 as child
     * ids, which is also why getCheckedID() is compared to levels later.
     */
    private static void choose(Activity a, int group, int index) {
        ((MRadioGroupView) view(a, group)).findViewById(index).performClick();
    }

    /** The level chosen for grid cell [row][column] in the tests. */
    private static int level(int row, int column) {
        // Gives neighbouring cells different values, always within 0 to 4. For example, row 3
        // column 4 gives (3 + 8) % 5 = 1, and row 0 column 0 gives 0.
        return (row + 2 * column) % 5;
    }

    /** Fills the form as the doctor does: woman, the offered birth year, skin type 3, then the grid. */
    private void fill(ActivityDefine d) {
        View upload = view(d, R.id.activity_define_upload);
        view(d, R.id.activity_define_sex_women).performClick();
        // The age control opens a popup, and clicking its confirm view takes the year the wheel
        // offers. That choice shows as age 25 and is sent as the current year minus 25.
        view(d, R.id.activity_define_age).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_p_user_view).performClick();
        // Skin type child 3. The upload and the reopened form both expect 3 back.
        choose(d, R.id.activity_define_skin_tpye, 3);
        for (int i = 0; i < 6; i++)
            for (int j = 0; j < 5; j++) {
                // Checked before every cell, so the button stays disabled through the first
                // twenty-nine choices. The check after the loop proves that the thirtieth choice
                // enables it.
                assertFalse(upload.isEnabled());
                choose(d, GRID[i][j], level(i, j));
            }
        assertTrue(upload.isEnabled());
    }

    private static View row(ActivityMain main, int i) {
        // getChildAt counts only laid-out rows. That is enough here because the lists hold at most
        // three records.
        return ((ListView) view(main, R.id.lv_main_history)).getChildAt(i).findViewById(R.id.ll_adoctorlist);
    }

    @Test
    public void mainShowsLocalDoctorRecordsInsteadOfCustomers() throws Exception {
        doctor();
        // A record marked uploaded (status 1) with no photos. record() then adds a newer one that
        // is not uploaded, and the list must put the newer one first.
        DefineModel uploaded = new DefineModel();
        uploaded.time = 1500000000000L;
        uploaded.status = 1;
        uploaded.save(app, 1);
        record(1600000000000L, 5);
        ActivityMain main = open(ActivityMain.class);
        pass(100);
        // A doctor's main screen hides the search box and the customer list. The empty-history
        // text stays hidden because two records exist.
        assertEquals(View.GONE, view(main, R.id.fl_main_search).getVisibility());
        assertEquals(View.GONE, view(main, R.id.ll_main_userlist).getVisibility());
        assertEquals(View.GONE, view(main, R.id.tv_main_history_null).getVisibility());
        ListView list = view(main, R.id.lv_main_history);
        assertEquals(2, list.getChildCount());
        // Expected rows: the time formatted by TimeUtils.TimeReversal, and the status string for 0
        // (top row) and 1 (bottom row).
        String[][] rows = {{TimeUtils.TimeReversal(1600000000000L), app.getString(R.string.未上传)},
                {TimeUtils.TimeReversal(1500000000000L), app.getString(R.string.已上传)}};
        for (int i = 0; i < 2; i++) {
            assertEquals(rows[i][0], ((TextView) list.getChildAt(i).findViewById(R.id.tv_adoctorlist_time)).getText().toString());
            assertEquals(rows[i][1], ((TextView) list.getChildAt(i).findViewById(R.id.tv_adoctorlist_status)).getText().toString());
        }
    }

    @Test
    public void shootFiveAreasOpensDefineWithLocalRecord() throws Exception {
        doctor();
        // A short device id from nanoTime modulo 100000. For example, …123456789 gives "d56789",
        // which makes clashes between runs unlikely.
        String bindId = "d" + System.nanoTime() % 100000;
        device("ZHF-D", bindId);
        // Binds the device to this account on the server, so linkedMain finds a bound device.
        post("User2/DeviceBind", "Mac=" + bindId + "&Name=ZHF-D");
        ActivityMain main = linkedMain("ZHF-D", bindId);
        view(main, R.id.tv_w_bluetooth_state_test).performClick();
        ActivityShoot shoot = (ActivityShoot) next(main, ActivityShoot.class);
        // Fixed to the doctor sequence: no single-shot tab.
        assertEquals(View.INVISIBLE, view(shoot, R.id.tv_shoot_right).getVisibility());
        View ap = view(shoot, R.id.ll_shoot_ap);
        // The hotspot prompt comes first, and connecting through it starts the video.
        waitUntil("the AP prompt", () -> ap.getVisibility() == View.VISIBLE);
        view(shoot, R.id.tv_shoot_ap_connect).performClick();
        ViewGroup video = view(shoot, R.id.ll_shoot_view);
        waitUntil("the video", () -> video.getChildAt(0).getVisibility() == View.VISIBLE);
        TextView position = view(shoot, R.id.tv_shoot_middle_position);
        // The position label counts 1 to 5. After each of the first four shots the test waits for
        // the label to change; after the fifth, the screen moves on to the define form instead.
        for (int area = 1; area <= 5; area++) {
            String now = "" + area;
            assertEquals(now, position.getText().toString());
            view(shoot, R.id.iv_shoot_shoot).performClick();
            if (area < 5)
                waitUntil("shot " + area, () -> !now.equals(position.getText().toString()));
        }
        next(shoot, ActivityDefine.class);
        assertTrue(shoot.isFinishing());
        // The shoot leaves exactly one local record, and it has status 0 (not uploaded).
        List<DefineModel> records = DefineModel.getBeans(app);
        assertEquals(1, records.size());
        assertEquals(0, records.get(0).status);
        ShootPhoto[] photos = new Gson().fromJson(records.get(0).images, ShootPhoto[].class);
        assertEquals(5, photos.length);
        for (int i = 0; i < 5; i++) {
            // The rgb file name must be digits followed by the area and "rgb". The pl path is the
            // same path with the "rgb" suffix replaced by "pl", e.g. "…foreheadrgb" and
            // "…foreheadpl".
            assertTrue(photos[i].picRgb, new File(photos[i].picRgb).getName().matches("\\d+" + AREAS[i] + "rgb"));
            assertEquals(photos[i].picRgb.replaceAll("rgb$", "pl"), photos[i].picPl);
            assertTrue(new File(photos[i].picRgb).length() > 0 && new File(photos[i].picPl).length() > 0);
        }
    }

    @Test
    public void defineEnablesUploadWhenAllSetAndShowsThePhotos() throws Exception {
        doctor();
        ActivityDefine d = define(record(System.currentTimeMillis(), 5));
        fill(d);
        // The birth year picked in fill() is shown as age 25.
        assertEquals("25", ((TextView) view(d, R.id.activity_define_tv_age)).getText().toString());
        view(d, R.id.activity_define_image).performClick();
        ActivityView photos = (ActivityView) next(d, ActivityView.class);
        // The photo viewer opens on the first of five photos, titled with the first area's string.
        assertEquals("1/5", ((TextView) view(photos, R.id.tv_view_position)).getText().toString());
        assertEquals(app.getString(R.string.额头), ((TextView) view(photos, R.id.tv_view)).getText().toString());
    }

    @Test
    public void uploadEnabledOnlyWhenEveryFieldIsSet() throws Exception {
        doctor();
        // An all-zero grid counts as fully set because 0 is a valid level. A cell set to -1 is
        // unset.
        int[][] full = new int[6][5];
        int[][] onePoreMissing = new int[6][5];
        // Pore row (index 3), last column.
        onePoreMissing[3][4] = -1;
        // Sex, birth year, skin type and the grid, each missing once; then all set.
        Object[][] cases = {{0, 1990, 2, full}, {1, 0, 2, full}, {1, 1990, -1, full}, {1, 1990, 2, onePoreMissing}, {2, 1990, 0, full}};
        for (int c = 0; c < cases.length; c++) {
            // Times 1000 + c give each case its own record and its own files.
            DefineModel m = record(1000 + c, 5);
            m.Sex = (Integer) cases[c][0];
            m.Age = (Integer) cases[c][1];
            m.SkinType = (Integer) cases[c][2];
            // The grid is stored as Gson JSON of int[6][5], which the form reads back as
            // selectData.
            m.selectData = new Gson().toJson(cases[c][3]);
            assertEquals("case " + c, c == 4, view(define(m), R.id.activity_define_upload).isEnabled());
        }
    }

    @Test
    public void uploadSendsTheRecordThenItIsReadOnly() throws Exception {
        long id = doctor();
        DefineModel m = record(System.currentTimeMillis(), 5);
        ActivityDefine d = define(m);
        fill(d);
        // The doctor logged in on another phone meanwhile: the server refuses, the form stays as it was.
        post("User2/GetVerificationCode", "Mobile=" + phone + "&nationCode=86");
        // Verifying the same number again makes a new login on the server. The app's stored
        // session is then refused, so the first upload must fail.
        post("User2/Verify", "Mobile=" + phone + "&nationCode=86&Code=" + server.getLastSmsCode());
        view(d, R.id.activity_define_upload).performClick();
        waitForToast("登录已失效，请重新登录");
        // After the refusal nothing changes: the record keeps status 0, the button stays enabled
        // and the form stays open, so the upload can be retried.
        assertEquals(0, DefineModel.getBeans(app).get(0).status);
        assertTrue(view(d, R.id.activity_define_upload).isEnabled());
        assertFalse(d.isFinishing());

        // Logging in again gives a valid session. The same form instance then retries the upload.
        loginAs(phone);
        view(d, R.id.activity_define_upload).performClick();
        waitUntil("the upload", () -> d.isFinishing());
        assertEquals("上传成功", toast());
        StandInServer.DoctorRecord sent = null;
        // Picks the server record whose SaleUserId is this doctor's id. If there are several, the
        // last one wins.
        for (StandInServer.DoctorRecord r : server.getDoctorRecords())
            if (r.SaleUserId == id)
                sent = r;
        // Age is sent as a birth year: the current year minus the 25 shown in the form.
        int year = TimeUtils.nowYear() - 25;
        // Sex 2 is what the women's button sets.
        assertEquals(2, sent.Sex);
        assertEquals(year, sent.Age);
        assertEquals(3, sent.SkinType);
        for (int i = 0; i < 6; i++)
            for (int j = 0; j < 5; j++)
                assertEquals("cell " + i + "," + j, level(i, j), sent.data[i][j]);
        // Ten photos, five areas times rgb and pl, keyed as area_light.
        assertEquals(10, sent.photos.size());
        assertTrue(sent.photos.keySet().containsAll(Arrays.asList("forehead_rgb", "forehead_pl", "chin_rgb", "chin_pl")));

        DefineModel saved = DefineModel.getBeans(app).get(0);
        // A successful upload marks the local record with status 1.
        assertEquals(1, saved.status);
        // Reopening the uploaded record shows a read-only form: upload hidden, every control
        // disabled and every saved value restored.
        ActivityDefine again = define(saved);
        assertEquals(View.GONE, view(again, R.id.activity_define_upload).getVisibility());
        RadioGroup sex = view(again, R.id.activity_define_sex_group);
        assertEquals(R.id.activity_define_sex_women, sex.getCheckedRadioButtonId());
        assertFalse(sex.getChildAt(0).isEnabled() || sex.getChildAt(1).isEnabled());
        assertFalse(view(again, R.id.activity_define_age).isEnabled());
        assertEquals("25", ((TextView) view(again, R.id.activity_define_tv_age)).getText().toString());
        MRadioGroupView skin = view(again, R.id.activity_define_skin_tpye);
        assertEquals(3, skin.getCheckedID());
        // Even the unchosen skin option 0 is disabled.
        assertFalse(skin.findViewById(0).isEnabled());
        for (int i = 0; i < 6; i++)
            for (int j = 0; j < 5; j++) {
                MRadioGroupView cell = view(again, GRID[i][j]);
                assertEquals(level(i, j), cell.getCheckedID());
                // The chosen option itself is disabled too, so no cell can be changed.
                assertFalse(cell.findViewById(level(i, j)).isEnabled());
            }
    }

    @Test
    public void historyOpensCompleteRecordsAndDropsOrDeletesTheOthers() throws Exception {
        doctor();
        // Three records: a complete one at 3000, one missing a file at 2000, and one with only
        // four shots at 1000.
        DefineModel complete = record(3000, 5);
        DefineModel fileGone = record(2000, 5);
        // Deletes the chin pl file. The record's JSON still lists all ten paths, but one of them
        // no longer exists.
        new File(new Gson().fromJson(fileGone.images, ShootPhoto[].class)[4].picPl).delete();
        record(1000, 4);
        ActivityMain main = open(ActivityMain.class);
        pass(100);
        ListView list = view(main, R.id.lv_main_history);
        assertEquals(3, list.getChildCount());
        // Newest first: complete, fileGone, four shots. Tapping the last two removes them.
        row(main, 2).performClick();
        row(main, 1).performClick();
        pass(100);
        assertEquals(1, DefineModel.getBeans(app).size());
        assertEquals(1, list.getChildCount());
        // The complete one opens, each time it is tapped.
        for (int tap = 0; tap < 2; tap++) {
            row(main, 0).performClick();
            // getNextStartedActivity consumes the intent, so each tap is checked on its own
            // intent.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(ActivityDefine.class.getName(), started.getComponent().getClassName());
            assertEquals(complete.time, ((DefineModel) started.getSerializableExtra("serialmodel")).time);
            assertEquals(1, DefineModel.getBeans(app).size());
        }
        // Long press and confirm: the record and its ten files go.
        row(main, 0).performLongClick();
        // Confirms the dialog through its static handle XFPrompt.ccPromptDialog.
        XFPrompt.ccPromptDialog.findViewById(R.id.tv_pd_ok).performClick();
        pass(100);
        assertEquals(0, DefineModel.getBeans(app).size());
        // The paths come from the JSON captured before deletion. All ten files must be gone.
        for (ShootPhoto p : new Gson().fromJson(complete.images, ShootPhoto[].class))
            assertFalse(new File(p.picRgb).exists() || new File(p.picPl).exists());
        // With no records left, the empty-history text shows.
        assertEquals(View.VISIBLE, view(main, R.id.tv_main_history_null).getVisibility());
    }
}
