/*
 * Drives the result side of shooting under Robolectric, from the upload screen through the result
 * page, its photo viewer and saving to a customer. uploadOf builds the intent the camera would
 * send, and upload polls that screen, recording its progress texts, until it starts
 * ActivityTestResult; the captured intent is then opened directly. Assertions compare the views,
 * found through page and rows, with the object data reads back from the result's own intent, and
 * check the server with customer and history. The last two tests skip uploading: they hand-build
 * MyDistinguishTestResult and open the result with resultOf.
 */
package prirelin.zhihufu.shoot;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.desmond.parallaxviewpager.fragment.*;
import com.google.gson.*;

import org.junit.Test;
import org.robolectric.shadows.*;

import java.util.*;

import prirelin.zhihufu.R;
import prirelin.zhihufu.activity.*;
import prirelin.zhihufu.bean.*;
import prirelin.zhihufu.common.*;
import prirelin.zhihufu.utils.*;
import prirelin.zhihufu.view.XFBlueToothState;

import static org.junit.Assert.*;
import static prirelin.zhihufu.R.id.*;
import static org.robolectric.Shadows.shadowOf;

/** Upload, the result page, its photos, and saving the result to a customer. */
public class ResultTest extends ShootBase {

    /** The upload screen as the camera starts it, with the camera's photos on the SD card. */
    private Intent uploadOf(int type, int gender, int year) throws Exception {
        // The extra named Age carries a birth year: the create-customer test expects the current
        // year minus 1990, and the server stores 1990 as Age.
        Intent intent = new Intent(app, ActivityShootUpLoad.class).putExtra("type", type)
                .putExtra("Gender", gender).putExtra("Age", year).putExtra("isWifiReconnect", false);
        // Type 2 is a single-point shot, sent as one ShootPhoto rather than a list; its two photos
        // come back named rgb and pl.
        if (type == 2)
            return intent.putExtra("serialmodel", shot("single"));
        ArrayList<ShootPhoto> photos = new ArrayList<>();
        // One shot per AREAS entry, in AREAS order, which the full-face test relies on when it
        // checks the ten returned photo names.
        for (String area : AREAS)
            photos.add(shot(area));
        return intent.putExtra("serialmodel", photos);
    }

    /**
     * Progress texts in the order they appeared, with consecutive repeats collapsed, so a text
     * seen over many polls counts once; only the full-face test reads it.
     */
    private final List<String> progress = new ArrayList<>();

    /** Runs the upload screen until it opens the result, noting each progress text. */
    private ActivityTestResult upload(Intent intent) throws Exception {
        Activity upload = open(ActivityShootUpLoad.class, intent);
        // A one-element array lets the lambda hand the intent out, as a lambda may only capture
        // effectively final locals.
        Intent[] result = new Intent[1];
        waitUntil("the result", () -> {
            String now = text(upload, tv_shoot_upload);
            // Only the last entry is compared, so a text that comes back after a different one is
            // recorded a second time.
            if (progress.isEmpty() || !progress.get(progress.size() - 1).equals(now))
                progress.add(now);
            // getNextStartedActivity takes intents off the queue, so any other started activity is
            // dropped here; once found, result[0] stays set and ends the wait.
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(ActivityTestResult.class.getName()))
                result[0] = i;
            return result[0] != null;
        });
        // Robolectric does not launch started activities itself, so the result screen is opened
        // from the captured intent and given pass(300) before its views are read.
        ActivityTestResult screen = open(ActivityTestResult.class, result[0]);
        pass(300);
        return screen;
    }

    private static MyDistinguishTestResult data(Activity result) {
        // Tests compare the views with this object, exactly what the upload screen handed over,
        // instead of re-querying the server.
        return (MyDistinguishTestResult) result.getIntent().getSerializableExtra("serialmodel");
    }

    private static View page(ActivityTestResult result, Class<? extends Fragment> cls) {
        // Returns the view of the first attached fragment of the given class; if none is attached
        // it fails with that class's simple name.
        for (Fragment fragment : result.getSupportFragmentManager().getFragments())
            if (cls.isInstance(fragment))
                return fragment.getView();
        throw new AssertionError(cls.getSimpleName());
    }

    /** The rows a LinearLayout holds after its title. */
    private static List<View> rows(View page, int id) {
        ViewGroup list = page.findViewById(id);
        List<View> rows = new ArrayList<>();
        // Child 0 is the title and is skipped, except in ll_recommend, whose children are all
        // product rows; a title plus 6 rows yields 6.
        for (int i = id == ll_recommend ? 0 : 1; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    private UserList customer(String name) throws Exception {
        // Only page 1 of 30 customers is fetched, so a customer beyond that is not found, and with
        // duplicate names the first listed wins.
        JsonElement list = new JsonParser().parse(post("User2/MyUserList", "PageIndex=1&PageSize=30")).getAsJsonObject().get("Data");
        for (UserList customer : new Gson().fromJson(list, MyUserList.class).UserList)
            if (customer.Name.equals(name))
                return customer;
        throw new AssertionError(name);
    }

    private String history(UserList customer, int type) throws Exception {
        // The raw response body is returned; tests just look for a DistinguishId inside it.
        return post("Distinguish2/DistinguishHistory", "UserCode=" + customer.UserCode + "&Type=" + type);
    }

    @Test
    public void fullFaceUploadShowsProgressThenTheAnalysis() throws Exception {
        // A new phone per test means no customers or history carry over between tests.
        loginAs(newPhone());
        ActivityTestResult result = upload(uploadOf(1, 2, 1990));
        // Seven distinct texts, matching the string resources named shootUpload1 to shootUpload7
        // in order, looked up by name.
        assertEquals(7, progress.size());
        for (int i = 0; i < 7; i++)
            assertEquals(result.getString(result.getResources().getIdentifier("shootUpload" + (i + 1), "string", app.getPackageName())), progress.get(i));
        // The pending-upload record kept under shoothistorybug is cleared once the upload
        // succeeds.
        assertEquals("", SPUtils.get(app, "shoothistorybug", "?"));
        // saved counts both the rgb and pl files per area, so 0 means the camera's photos were
        // removed after the upload.
        for (String area : AREAS)
            assertEquals(0, saved(area));

        MyDistinguishTestResult data = data(result);
        // Photos interleave per area, rgb then pl: for i = 3, i / 2 = 1 picks leftface and the odd
        // index gives leftface_pl.
        for (int i = 0; i < 10; i++)
            assertEquals(AREAS[i / 2] + (i % 2 == 0 ? "_rgb" : "_pl"), data.DistinguishPhotoList[i].Name);
        assertEquals(result.getString(R.string.全脸分析), text(result, tv_wt_title));
        assertTrue(shown(result, mcv_test_result));
        // The tab bar's first child is the container holding the tab TextViews.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) result.findViewById(navig_tab)).getChildAt(0);
        assertEquals(result.getString(R.string.说明) + result.getString(R.string.推荐),
                ((TextView) tabs.getChildAt(0)).getText() + "" + ((TextView) tabs.getChildAt(1)).getText());

        View instruction = page(result, FragmentInstruction.class);
        assertEquals(data.Detection, text(instruction, tv_instruction_result));
        // One row per entry of DistinguishResultList, in that order; texts joins each row's
        // visible texts with single spaces.
        List<View> rows = rows(instruction, ll_instruction_zibiao);
        assertEquals(6, rows.size());
        for (int i = 0; i < 6; i++) {
            DistinguishResultList level = data.DistinguishResultList[i];
            assertEquals(level.DimensionDesc + " " + level.LevelAbout + " " + level.Remark, texts(rows.get(i)));
        }
        String water = data.DistinguishResultList[0].DimensionDesc;
        // The first grid row is the first dimension's description followed by each area's position
        // and water level, e.g. "D F l1 C l2" for two areas.
        for (DistinguishDataList area : data.DistinguishDataList)
            water += " " + area.Position + " " + area.Water.LevelAbout;
        List<View> grid = rows(instruction, ll_instruction_detail);
        assertEquals(6, grid.size());
        assertEquals(water, texts(grid.get(0)));

        // The header follows the page's scroll until only the tab bar is left.
        View top = result.findViewById(R.id.header);
        ScrollView scroll = instruction.findViewById(scrollview);
        scroll.scrollTo(0, 100);
        // Scrolling the page by 100 px moves the shared header up by the same 100 px.
        assertEquals(-100, top.getTranslationY(), 0.5);
        scroll.scrollTo(0, 100000);
        int tabBar = ScreenUtils.dip2px(result, 45);
        // Scrolled far down, the header stops at the tab bar height minus its own height, e.g. 90
        // - 300 = -210, leaving only the 45 dp tab bar in view.
        assertEquals(tabBar - top.getHeight(), top.getTranslationY(), 0.5);

        ((ViewGroup) tabs).getChildAt(1).performClick();
        pass(500);
        View recommend = page(result, FragmentRecommend.class);
        // The recommend page opens scrolled to match the collapsed header, header height minus tab
        // bar, e.g. 300 - 90 = 210.
        assertEquals(top.getHeight() - tabBar, ((ScrollView) recommend.findViewById(scrollview)).getScrollY());
        List<View> products = rows(recommend, ll_recommend);
        assertTrue(products.size() > 1 && products.size() == data.RecommendProductList.length);
        for (int i = 0; i < products.size(); i++) {
            RecommendProductList product = data.RecommendProductList[i];
            assertEquals(product.Name + product.Info, text(products.get(i), tv_recommend_product));
            ImageView image = products.get(i).findViewById(iv_recommend_product);
            // Product pictures load asynchronously, so each row is waited on until its ImageView
            // holds a bitmap.
            waitUntil("the product picture", () -> image.getDrawable() instanceof BitmapDrawable);
        }
    }

    @Test
    public void failedUploadOffersRetryCancelAndTheMainScreensBanner() throws Exception {
        String phone = newPhone();
        long id = loginAs(phone);
        // With this expired entry the upload fails, and it stays failing until loginAs runs again,
        // which the later retries rely on.
        SaleUserIDTooth.setSaleUserId(app, id, 0, "expired");
        Activity cancelled = open(ActivityShootUpLoad.class, uploadOf(2, 2, 1990));
        waitUntil("the failure panel", () -> shown(cancelled, fl_shoot_upload_fail));
        // While an upload is pending, the record holds its type, gender and year joined by @.
        assertEquals("2@2@1990", SPUtils.get(app, "shoothistorybug", ""));
        click(cancelled, tv_shoot_upload_fail_cancel);
        confirm();
        // Cancel plus confirm finishes the screen, clears the record and deletes the single shot's
        // photos.
        assertTrue(cancelled.isFinishing());
        assertEquals("", SPUtils.get(app, "shoothistorybug", "?"));
        assertEquals(0, saved("single"));

        // The app is closed during an upload: the main screen offers it again, or drops it.
        Activity closed = open(ActivityShootUpLoad.class, uploadOf(2, 2, 1990));
        // This screen is left unfinished; opening ActivityMain stands for the next app start,
        // which finds the pending record.
        waitUntil("the failure panel", () -> shown(closed, fl_shoot_upload_fail));
        ActivityMain main = open(ActivityMain.class);
        assertTrue(shown(main, ll_main_shoot_history));
        // The banner names the pending test type, here the single-point string for type 2.
        assertEquals(main.getString(R.string.单点检测), text(main, tv_main_shoot_history_type));
        // Closing the banner drops the pending upload: the record is cleared and the photos are
        // deleted.
        click(main, iv_main_shoot_history_close);
        assertFalse(shown(main, ll_main_shoot_history));
        assertEquals(0, saved("single"));
        assertEquals("", SPUtils.get(app, "shoothistorybug", "?"));

        Activity interrupted = open(ActivityShootUpLoad.class, uploadOf(2, 2, 1990));
        waitUntil("the failure panel", () -> shown(interrupted, fl_shoot_upload_fail));
        ActivityMain restarted = open(ActivityMain.class);
        // Logging in again is what lets the resumed upload succeed.
        loginAs(phone);
        click(restarted, tv_main_shoot_history_goon);
        Intent again = started(ActivityShootUpLoad.class);
        // Continue restarts the upload with the gender and year taken from the record, so it reads
        // 2/1990.
        assertEquals("2/1990", again.getIntExtra("Gender", 0) + "/" + again.getIntExtra("Age", 0));
        ActivityTestResult result = upload(again);
        assertEquals(result.getString(R.string.单点分析), text(result, tv_wt_title));
        // The single-point result returns its two photos named rgb then pl.
        assertEquals("rgbpl", data(result).DistinguishPhotoList[0].Name + data(result).DistinguishPhotoList[1].Name);

        SaleUserIDTooth.setSaleUserId(app, id, 0, "expired");
        Activity retried = open(ActivityShootUpLoad.class, uploadOf(2, 1, 1980));
        waitUntil("the failure panel", () -> shown(retried, fl_shoot_upload_fail));
        loginAs(phone);
        // After re-login, the retry button goes straight to the result and clears the record.
        click(retried, tv_shoot_upload_fail_again);
        started(ActivityTestResult.class);
        assertEquals("", SPUtils.get(app, "shoothistorybug", "?"));
    }

    @Test
    public void viewPhotosPagesTheRgbAndPlPairs() throws Exception {
        loginAs(newPhone());
        ActivityTestResult result = upload(uploadOf(1, 1, 1990));
        click(result, tv_test_result_view);
        // The viewer opens on the first of the five areas, showing 1/5.
        ActivityView view = (ActivityView) next(result, ActivityView.class);
        assertEquals(view.getString(R.string.额头), text(view, tv_view));
        assertEquals("1/5", text(view, tv_view_position));
        ViewPager pager = view.findViewById(svp_view);
        // Page 4 is the last area, shown as 5/5.
        pager.setCurrentItem(4, false);
        pass(300);
        assertEquals(view.getString(R.string.下巴), text(view, tv_view));
        assertEquals("5/5", text(view, tv_view_position));

        View current = null;
        // Pages are laid side by side, so the current one starts at the pager's scroll offset; if
        // none matches, current stays null and the next line throws.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                current = pager.getChildAt(i);
        ImageView rgb = current.findViewById(iv_aview_rgb);
        waitUntil("the photo", () -> rgb.getDrawable() instanceof BitmapDrawable);
        // Each page starts on its rgb photo with the pl photo hidden.
        assertFalse(current.findViewById(iv_aview_pl).isShown());
        current.findViewById(tv_aview_pl).performClick();
        pass(300);
        // Switching to pl keeps the pager on page 4, and every page is switched: its pl tab
        // selected and its rgb photo hidden.
        assertEquals(4, pager.getCurrentItem());
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertTrue(pager.getChildAt(i).findViewById(tv_aview_pl).isSelected());
            assertFalse(pager.getChildAt(i).findViewById(iv_aview_rgb).isShown());
        }
        // Tapping a photo closes the viewer.
        pager.getChildAt(0).findViewById(iv_aview_pl).performClick();
        assertTrue(view.isFinishing());

        // Back on an unsaved result asks first.
        result.onBackPressed();
        // Back on the unsaved result shows a confirm prompt instead of finishing; only confirming
        // finishes it.
        assertFalse(result.isFinishing());
        assertEquals(result.getString(R.string.确定要放弃保存当前数据回到首页吗), promptText());
        confirm();
        assertTrue(result.isFinishing());
    }

    @Test
    public void saveToANewCustomerNeedsNameAndGender() throws Exception {
        loginAs(newPhone());
        ActivityTestResult result = upload(uploadOf(2, 2, 1990));
        click(result, tv_test_result_save);
        // Picks the first option of the save choice, the one that leads to the create-customer
        // screen.
        choose(0);
        ActivityCreateUser create = (ActivityCreateUser) next(result, ActivityCreateUser.class);
        assertEquals(create.getString(R.string.女), text(create, tv_create_user_gender));
        // The age field shows the current year minus the birth year passed as Age.
        assertEquals("" + (TimeUtils.nowYear() - 1990), text(create, tv_create_user_age));
        View save = create.findViewById(tv_wt_right);
        // Save stays disabled until a name is typed.
        assertFalse(save.isEnabled());
        ((TextView) create.findViewById(et_create_user_name)).setText("Alice");
        assertTrue(save.isEnabled());
        ((TextView) create.findViewById(et_create_user_remark)).setText("dry in winter");
        click(save);
        ActivityUserIndex index = (ActivityUserIndex) next(create, ActivityUserIndex.class);
        assertEquals("Alice", text(index, tv_wt_title));
        // Saving also finishes the result screen.
        assertTrue(result.isFinishing());
        UserList alice = customer("Alice");
        // The server keeps gender 2, the birth year 1990 and the remark as typed.
        assertEquals("2 1990 dry in winter", alice.Sex + " " + alice.Age + " " + alice.Remark);
        assertTrue(history(alice, 2).contains(data(result).DistinguishId));

        // No gender chosen yet: the name alone does not enable save.
        ActivityCreateUser blank = open(ActivityCreateUser.class, new Intent(app, ActivityCreateUser.class).putExtra("Gender", 0));
        ((TextView) blank.findViewById(et_create_user_name)).setText("Bea");
        // Gender 0 means none is chosen, so a name alone leaves save disabled.
        assertFalse(blank.findViewById(tv_wt_right).isEnabled());
        click(blank, ll_create_user_gender);
        choose(0);
        // Name and gender are both required: choosing a gender enables save, and clearing the name
        // disables it again.
        assertTrue(blank.findViewById(tv_wt_right).isEnabled());
        ((TextView) blank.findViewById(et_create_user_name)).setText("");
        assertFalse(blank.findViewById(tv_wt_right).isEnabled());
    }

    @Test
    public void saveToAnExistingCustomerFromTheListOrTheSearch() throws Exception {
        loginAs(newPhone());
        // Two customers are created straight through the save endpoint, without photos.
        post("Distinguish2/SaveDistinguishResult", "Name=Bob&Sex=1&Age=1980");
        post("Distinguish2/SaveDistinguishResult", "Name=Carol&Sex=1&Age=1970");
        ActivityTestResult result = upload(uploadOf(2, 2, 1990));
        click(result, tv_test_result_save);
        // The second option opens the list of existing customers.
        choose(1);
        ActivitySaveToUser save = (ActivitySaveToUser) next(result, ActivitySaveToUser.class);
        ListView list = save.findViewById(lv_save_to_user);
        // Waits until at least two rows exist and the second row's item has loaded.
        waitUntil("the customers", () -> list.getAdapter().getCount() > 1 && list.getAdapter().getItem(1) != null);
        // Carol, saved second, is expected above Bob.
        assertEquals("Carol", text(list.getAdapter().getView(0, null, list), tv_auserlist));
        assertEquals("Bob", text(list.getAdapter().getView(1, null, list), tv_auserlist));

        click(save, ll_save_to_user_search);
        // The search opens as a dialog, taken as the latest one shown.
        View search = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((TextView) search.findViewById(et_search_dialog)).setText("Bo");
        search.findViewById(tv_search_dialog_search).performClick();
        ListView found = search.findViewById(lv_search_dialog_result);
        // "Bo" must match Bob alone.
        waitUntil("the search result", () -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        found.getAdapter().getView(0, null, found).findViewById(tv_auserlist).performClick();
        // The confirm prompt is the string resource formatted with the chosen name.
        assertEquals(String.format(save.getString(R.string.确认将结果保存至), "Bob"), promptText());
        confirm();
        ActivityUserIndex index = (ActivityUserIndex) next(save, ActivityUserIndex.class);
        assertEquals("Bob", text(index, tv_wt_title));
        assertTrue(result.isFinishing());
        UserList bob = customer("Bob");
        // Bob was created as 1 and 1980; saving replaces these with the result's gender 2 and year
        // 1990.
        assertEquals("2 1990", bob.Sex + " " + bob.Age);
        assertTrue(history(bob, 2).contains(data(result).DistinguishId));
    }

    @Test
    public void fromACustomersOwnTestTheResultIsSavedStraightToThem() throws Exception {
        // linkedMain logs in a new user whose device the main screen has linked.
        ActivityMain main = linkedMain();
        post("Distinguish2/SaveDistinguishResult", "Name=Dora&Sex=2&Age=1985");
        UserList dora = customer("Dora");
        ActivityUserIndex index = open(ActivityUserIndex.class, new Intent(app, ActivityUserIndex.class).putExtra("serialmodel", dora));
        XFBlueToothState bar = index.findViewById(xfbts_user_index);
        // The customer page's Bluetooth bar must reach type 1 before its test button is tapped.
        waitUntil("the test button", () -> bar.getType() == 1);
        ActivityShoot shoot = shootOverHotspot(index, xfbts_user_index);
        click(shoot, tv_shoot_right);
        click(shoot, iv_shoot_shoot);
        Intent upload = started(ActivityShootUpLoad.class);
        // The upload starts at once, without showing the shoot screen's result panel.
        assertFalse(shown(shoot, fl_shoot_result));
        // Gender and year come from Dora's record, 2/1985.
        assertEquals("2/1985", upload.getIntExtra("Gender", 0) + "/" + upload.getIntExtra("Age", 0));
        ActivityTestResult result = upload(upload);
        // Started from a customer's own page, save needs no choice dialog: the result goes to Dora
        // and the screen finishes.
        click(result, tv_test_result_save);
        waitUntil("saved", result::isFinishing);
        assertTrue(history(dora, 2).contains(data(result).DistinguishId));
        // The customer page's second pager child holds single-point records; the wait ends when
        // the empty text hides and the first item has loaded.
        View single = ((ViewPager) index.findViewById(vp_user_index)).getChildAt(1);
        waitUntil("the record on the customer's page", () -> !single.findViewById(tv_w_user_index_null).isShown()
                && ((ListView) single.findViewById(tlv_w_user_index)).getAdapter().getItem(0) != null);
    }

    /** Descriptions sort against the dimension order ("g" for 1 ... "b" for 6). */
    private static DistinguishResultList level(int dimension, int level) {
        DistinguishResultList l = new DistinguishResultList();
        l.Dimension = dimension;
        l.Level = level;
        // 'h' - dimension maps 1 to 'g' and 6 to 'b', so descriptions sort in reverse dimension
        // order.
        l.DimensionDesc = "" + (char) ('h' - dimension);
        // LevelAbout names its dimension, e.g. a3, so each drawn or listed text shows which
        // dimension it came from.
        l.LevelAbout = "a" + dimension;
        return l;
    }

    private ActivityTestResult resultOf(int type, MyDistinguishTestResult data) throws Exception {
        // Opens the result directly with hand-built data and no upload behind it.
        ActivityTestResult result = open(ActivityTestResult.class, new Intent(app, ActivityTestResult.class)
                .putExtra("type", type).putExtra("serialmodel", data));
        pass(300);
        return result;
    }

    private List<String> radarTexts(MyDistinguishTestResult data) throws Exception {
        // The radar is always read from a full-face (type 1) result.
        View radar = resultOf(1, data).findViewById(mcv_test_result);
        List<String> drawn = new ArrayList<>();
        // A bitmap-backed canvas whose drawText only records the text, in drawing order.
        radar.draw(new Canvas(Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        return drawn;
    }

    /** Levels 0 (best) to 4 are drawn as 5 to 1 anticlockwise from the first; balanced oil (2) is best. */
    @Test
    public void radarPlotsTheSixLevelsOnItsScale() throws Exception {
        MyDistinguishTestResult data = new MyDistinguishTestResult();
        data.DistinguishResultList = new DistinguishResultList[]{level(1, 0), level(2, 0), level(3, 4), level(4, 1), level(5, 3), level(6, 2)};
        // Expected: the six scores, then each dimension's LevelAbout and description in order 1,
        // 6, 5, 4, 3, 2. A level L draws as 5 - L: dimension 5 at level 3 gives [2] and dimension
        // 3 at level 4 gives [1]; oil (dimension 2) at level 0 also gives [2].
        assertEquals(Arrays.asList("[5]", "[3]", "[2]", "[4]", "[1]", "[2]",
                "a1", "g", "a6", "b", "a5", "c", "a4", "d", "a3", "e", "a2", "f"), radarTexts(data));
    }

    /** Products under one heading per type; the sensitive note without products; the area grid only for full face. */
    @Test
    public void resultPagesGroupProductsAndAreas() throws Exception {
        MyDistinguishTestResult data = new MyDistinguishTestResult();
        DistinguishDataList forehead = new DistinguishDataList(), chin = new DistinguishDataList();
        forehead.Position = "F";
        // Forehead has oil (dimension 2) and white (dimension 5) levels, chin only oil, so the
        // white grid row lists only the forehead.
        forehead.Oil = level(2, 3);
        forehead.White = level(5, 1);
        chin.Position = "C";
        chin.Oil = level(2, 1);
        data.DistinguishDataList = new DistinguishDataList[]{forehead, chin};
        data.RecommendProductList = new RecommendProductList[3];
        for (int i = 0; i < 3; i++) {
            data.RecommendProductList[i] = new RecommendProductList();
            data.RecommendProductList[i].Name = "p" + i;
            data.RecommendProductList[i].Info = "";
            // Two products of type T1, then one of T2.
            data.RecommendProductList[i].TypeName = i < 2 ? "T1" : "T2";
        }
        ActivityTestResult full = resultOf(1, data);
        // Neither the radar nor the save button is on screen for this hand-built full-face data.
        assertFalse(shown(full, mcv_test_result) || shown(full, tv_test_result_save));
        List<View> grid = rows(page(full, FragmentInstruction.class), ll_instruction_detail);
        // Each grid row is one dimension, e.g. 'h' - 2 = 'f', followed by each area's position and
        // its level text.
        assertEquals("f F a2 C a2", texts(grid.get(0)));
        assertEquals("c F a5", texts(grid.get(1)));
        List<View> products = rows(page(full, FragmentRecommend.class), ll_recommend);
        assertEquals("T1 p0", texts(products.get(0)));
        assertEquals("p1", texts(products.get(1)));
        // Only the first product of each type carries the type heading, so p1 shows just its name.
        assertEquals("T2 p2", texts(products.get(2)));
        assertTrue(products.get(0).findViewById(fl_recommend_product).isShown());
        // Only the very first row shows fl_recommend_product.
        assertFalse(products.get(1).findViewById(fl_recommend_product).isShown() || products.get(2).findViewById(fl_recommend_product).isShown());
        full.onBackPressed();
        // Here back finishes at once, without the confirm prompt seen after a real upload.
        assertTrue(full.isFinishing());

        data.RecommendProductList = new RecommendProductList[0];
        ActivityTestResult single = resultOf(2, data);
        assertEquals(single.getString(R.string.单点分析), text(single, tv_wt_title));
        // The single-point result hides the area grid.
        assertFalse(page(single, FragmentInstruction.class).findViewById(ll_instruction_detail).isShown());
        products = rows(page(single, FragmentRecommend.class), ll_recommend);
        assertEquals(1, products.size());
        // With no products, the recommend list holds one row that has no tv_recommend_title.
        assertTrue(products.get(0).findViewById(tv_recommend_title) == null);
    }
}
