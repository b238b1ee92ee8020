/*
 * Tests the customer screens against the live server as a freshly logged-in salesperson. Helpers
 * create customers and test results over the same HTTP endpoints the app calls, then read lists
 * and histories back from the server to compare with what the screens show. List rows are read by
 * building adapter views, and gestures are sent as raw touch events. Several tests drive screens
 * in order, with each activity opened from the one before, such as list, customer page, detail,
 * then delete or code. State shared across screens includes the saved login key, the
 * recent-customer beans and the QR image files on external storage.
 */
package prirelin.zhihufu.customer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import prirelin.zhihufu.AppTest;
import prirelin.zhihufu.R;
import prirelin.zhihufu.activity.ActivityMain;
import prirelin.zhihufu.activity.ActivitySaveToUser;
import prirelin.zhihufu.activity.ActivityShoot;
import prirelin.zhihufu.activity.ActivityTestResult;
import prirelin.zhihufu.activity.ActivityUserCode;
import prirelin.zhihufu.activity.ActivityUserDetail;
import prirelin.zhihufu.activity.ActivityUserIndex;
import prirelin.zhihufu.activity.ActivityUserList;
import prirelin.zhihufu.bean.DistinguishList;
import prirelin.zhihufu.bean.MyDistinguishList;
import prirelin.zhihufu.bean.MyDistinguishTestResult;
import prirelin.zhihufu.bean.MyUserList;
import prirelin.zhihufu.bean.UserList;
import prirelin.zhihufu.common.HttpAddress;
import prirelin.zhihufu.common.SaleUserIDTooth;
import prirelin.zhihufu.eventbus.BaseEventActivity;
import prirelin.zhihufu.eventbus.BaseEventActivityUserIndex;
import prirelin.zhihufu.http.HttpUtils;
import prirelin.zhihufu.http.bean.ESHandler;
import prirelin.zhihufu.http.bean.HttpResult;
import prirelin.zhihufu.view.XFPrompt;
import prirelin.zhihufu.view.XFYearView;
import prirelin.zhihufu.view.swiperefreshlayout.ISwipeRefreshLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Customers: list, search, recent, customer page and history, edit, delete, QR code (issue 5). */
public class CustomerTest extends AppTest {
    private long saleUserId;

    @Before
    public void loggedIn() throws Exception {
        // Each test gets a new phone login, so its customer list starts empty and holds only what
        // the test posts.
        saleUserId = loginAs(newPhone());
    }

    @Test
    public void listPagesByThirtyRefreshesAndShowsFooterStates() throws Exception {
        // Customers C1 to C31 are posted in order. The list shows the newest first, so page 1
        // holds C31 down to C2 and page 2 holds only C1.
        for (int i = 1; i <= 31; i++)
            post("Distinguish2/SaveDistinguishResult", "Name=C" + i + "&Age=1990&Sex=1");
        Activity list = open(ActivityUserList.class);
        ListView lv = list.findViewById(R.id.lv_userlist);
        ISwipeRefreshLayout isr = list.findViewById(R.id.isr_userlist);
        waitUntil("page 1", () -> rows(lv) == 30);
        assertEquals("C31", name(lv, 0));
        pass(600);
        // Page 2 fails (the session ran out): the footer says so; tapped, it retries
        String key = SaleUserIDTooth.getLoginKey(app);
        // Replacing the login key with "expired" makes the next page request fail. The real key is
        // saved first so it can be restored before the retry.
        SaleUserIDTooth.setSaleUserId(app, saleUserId, 0, "expired");
        pullUp(isr, lv);
        waitUntil("the failure footer", () -> footer(lv).getText().toString().equals(app.getString(R.string.加载失败)));
        // The failed page adds no rows; the 30 rows already shown stay.
        assertEquals(30, rows(lv));
        SaleUserIDTooth.setSaleUserId(app, saleUserId, 0, key);
        // Tapping the failure footer retries at once, which the loading text shows before page 2
        // arrives.
        footer(lv).performClick();
        assertEquals(app.getString(R.string.加载中请稍后), footer(lv).getText().toString());
        waitUntil("page 2", () -> rows(lv) == 31);
        assertEquals("C1", name(lv, 30));
        // Page 2 was short: the list has ended, pulling up again loads nothing
        pass(600);
        pullUp(isr, lv);
        // A page shorter than 30 rows ends the list, so the footer is removed and a further pull
        // adds nothing.
        assertEquals(0, lv.getFooterViewsCount());
        // Pulling down at the top reloads page 1
        post("Distinguish2/SaveDistinguishResult", "Name=C32&Age=1990&Sex=1");
        lv.setSelection(0);
        pass(100);
        // Starting from the top, the drag goes from y 10 through 40 to 400 and lifts there: a
        // 390-pixel pull down.
        touch(isr, MotionEvent.ACTION_DOWN, 10);
        touch(isr, MotionEvent.ACTION_MOVE, 40);
        touch(isr, MotionEvent.ACTION_MOVE, 400);
        touch(isr, MotionEvent.ACTION_UP, 400);
        // Legacy graphics draws no frames: end the spinner's animation as its last frame would
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // The spinner is whichever of the layout's first two children is not the ListView.
        animationEnd.invoke(isr.getChildAt(0) == lv ? isr.getChildAt(1) : isr.getChildAt(0));
        waitUntil("page 1 again", () -> rows(lv) == 30 && name(lv, 0).equals("C32"));
    }

    @Test
    public void mainSearchesOpensAndKeepsRecentCustomers() throws Exception {
        UserList li = customer("李雷");
        customer("韩梅梅");
        // A controller is used, rather than a plain open, so the test can pause and resume Main
        // later.
        ActivityController<ActivityMain> controller = openController(ActivityMain.class, new Intent(app, ActivityMain.class));
        ActivityMain main = controller.get();
        ListView recent = main.findViewById(R.id.lv_main_history);
        assertEquals(0, rows(recent));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_main_history_null).getVisibility());
        main.findViewById(R.id.ll_main_search).performClick();
        ListView found = search(ShadowDialog.getLatestDialog(), "李");
        waitUntil("the search", () -> rows(found) == 1);
        click(found, 0, R.id.tv_auserlist);
        assertEquals("李雷", title(next(main, ActivityUserIndex.class)));
        // Back on Main the customer is listed as recent; tapping it opens the customer page
        controller.pause().resume();
        assertEquals(View.GONE, main.findViewById(R.id.tv_main_history_null).getVisibility());
        assertEquals(1, rows(recent));
        assertEquals("李雷", name(recent, 0));
        click(recent, 0, R.id.tv_auserlist);
        Activity index = next(main, ActivityUserIndex.class);
        // Opening the customer from the recent list passes the same customer, matched by UserCode.
        assertEquals(li.UserCode, ((UserList) index.getIntent().getSerializableExtra("serialmodel")).UserCode);
        main.findViewById(R.id.ll_main_userlist).performClick();
        next(main, ActivityUserList.class);
    }

    @Test
    public void customerPageShowsBothHistoriesAndFollowsEvents() throws Exception {
        UserList u = customer("王芳");
        // One full-face and two single-point results, so the all page is expected to hold 1 row
        // and the single page 2.
        result(u, 1);
        result(u, 2);
        result(u, 2);
        // Type 2 opens the page on the single-point tab, which the selection asserts confirm.
        Activity index = openIndex(u, 2);
        assertEquals("王芳", title(index));
        assertTrue(index.findViewById(R.id.fl_user_index_single).isSelected());
        assertFalse(index.findViewById(R.id.fl_user_index_all).isSelected());
        ListView all = page(index, 0), single = page(index, 1);
        waitUntil("both histories", () -> rows(all) == 1 && rows(single) == 2);
        View row = single.getAdapter().getView(0, null, single);
        // The row shows the date and time separately; joined with a space they must equal the
        // server's Checkintime.
        assertEquals(history(u, 2)[0].Checkintime, text(row, R.id.tv_a_user_index_day) + " " + text(row, R.id.tv_a_user_index_time));
        index.findViewById(R.id.fl_user_index_all).performClick();
        assertTrue(index.findViewById(R.id.fl_user_index_all).isSelected());
        // A result saved elsewhere reloads both lists; an edit renames the page
        result(u, 1);
        // A null customer with type 2 asks for a reload of both lists, after the extra full-face
        // result saved above.
        new BaseEventActivityUserIndex(null, 2).post();
        waitUntil("the reload", () -> rows(all) == 2);
        u.Name = "王芳芳";
        new BaseEventActivityUserIndex(u, 0).post();
        assertEquals("王芳芳", title(index));
        // The status bar as on Main: connected with a low battery; "test" shoots for this customer
        new BaseEventActivity(-100, 1).post();
        new BaseEventActivity(10, 5, 2).post();
        assertEquals(View.VISIBLE, index.findViewById(R.id.tv_user_index_state_batterylow).getVisibility());
        index.findViewById(R.id.tv_w_bluetooth_state_test).performClick();
        Intent shoot = shadowOf(index).getNextStartedActivity();
        assertEquals(ActivityShoot.class.getName(), shoot.getComponent().getClassName());
        assertEquals(u.UserCode, ((UserList) shoot.getSerializableExtra("serialmodeluser")).UserCode);
    }

    @Test
    public void historyEntryOpensTheResultReadOnly() throws Exception {
        UserList u = customer("赵敏");
        result(u, 2);
        Activity index = openIndex(u, 2);
        ListView single = page(index, 1);
        waitUntil("the history", () -> rows(single) == 1);
        click(single, 0, R.id.ll_a_user_index);
        Activity result = next(index, ActivityTestResult.class);
        // The result screen receives the same DistinguishId as the newest history entry, and its
        // save button is hidden.
        assertEquals(history(u, 2)[0].DistinguishId, ((MyDistinguishTestResult) result.getIntent().getSerializableExtra("serialmodel")).DistinguishId);
        assertEquals(app.getString(R.string.单点分析), title(result));
        assertEquals(View.GONE, result.findViewById(R.id.tv_test_result_save).getVisibility());
    }

    @Test
    public void longPressDeletesAHistoryEntryOnceConfirmed() throws Exception {
        UserList u = customer("周芷若");
        result(u, 2);
        result(u, 2);
        // The first entry of the history is taken as the newest, so after the delete it must be
        // gone and the other entry must be the one left.
        String newest = history(u, 2)[0].DistinguishId;
        Activity index = openIndex(u, 2);
        ListView single = page(index, 1);
        waitUntil("the history", () -> rows(single) == 2);
        single.getAdapter().getView(0, null, single).findViewById(R.id.ll_a_user_index).performLongClick();
        // Cancelling the prompt must leave the server history at two entries; pass(300) lets any
        // request that was wrongly sent finish first.
        XFPrompt.ccPromptDialog.findViewById(R.id.tv_pd_cancle).performClick();
        pass(300);
        assertEquals(2, history(u, 2).length);
        single.getAdapter().getView(0, null, single).findViewById(R.id.ll_a_user_index).performLongClick();
        XFPrompt.ccPromptDialog.findViewById(R.id.tv_pd_ok).performClick();
        waitUntil("the delete", () -> rows(single) == 1);
        DistinguishList[] left = history(u, 2);
        assertEquals(1, left.length);
        assertNotEquals(newest, left[0].DistinguishId);
    }

    @Test
    public void editUpdatesServerListAndPage() throws Exception {
        customer("张伟");
        Activity list = open(ActivityUserList.class);
        ListView lv = list.findViewById(R.id.lv_userlist);
        waitUntil("the list", () -> rows(lv) == 1);
        click(lv, 0, R.id.tv_auserlist);
        Activity index = next(list, ActivityUserIndex.class);
        index.findViewById(R.id.tv_wt_right).performClick();
        Activity detail = next(index, ActivityUserDetail.class);
        ((EditText) detail.findViewById(R.id.et_user_detail_name)).setText("张伟伟");
        ((EditText) detail.findViewById(R.id.et_user_detail_remark)).setText("常客");
        chooseGender(detail, 1);
        chooseYear(detail, 1985);
        // Gender option 1 shows 女 and is saved as Sex 2. The age shown is this year minus the
        // birth year, for example 2030 − 1985 = 45.
        assertEquals(app.getString(R.string.女), text(detail, R.id.tv_user_detail_gender));
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1985), text(detail, R.id.tv_user_detail_age));
        detail.findViewById(R.id.tv_wt_right).performClick();
        waitUntil("the save", detail::isFinishing);
        // The server now holds one customer, with the edited name, remark, Sex and birth year in
        // Age.
        UserList saved = users("")[0];
        assertEquals("张伟伟", saved.Name);
        assertEquals("常客", saved.Remark);
        assertEquals(2, saved.Sex);
        assertEquals(1985, saved.Age);
        // The saved edit reaches both the customer page title and the list row without reopening
        // either screen.
        assertEquals("张伟伟", title(index));
        assertEquals("张伟伟", name(lv, 0));
    }

    @Test
    public void deleteCustomerOnceConfirmedRemovesItEverywhere() throws Exception {
        customer("甲");
        UserList gone = customer("乙");
        // The customer is stored among the recent beans, so the test can check that the delete
        // removes it there as well.
        gone.save(app, 1);
        Activity list = open(ActivityUserList.class);
        ListView lv = list.findViewById(R.id.lv_userlist);
        waitUntil("the list", () -> rows(lv) == 2);
        // Row 0 is 乙, the newer customer, and it is the one deleted.
        click(lv, 0, R.id.tv_auserlist);
        Activity index = next(list, ActivityUserIndex.class);
        index.findViewById(R.id.tv_wt_right).performClick();
        Activity detail = next(index, ActivityUserDetail.class);
        detail.findViewById(R.id.tv_user_detail_delete).performClick();
        XFPrompt.ccPromptDialog.findViewById(R.id.tv_pd_ok).performClick();
        waitUntil("the delete", detail::isFinishing);
        // The delete closes the detail screen and the customer page under it, and the list drops
        // the row.
        assertTrue(index.isFinishing());
        assertEquals(1, rows(lv));
        assertEquals("甲", name(lv, 0));
        assertEquals(1, users("").length);
        assertTrue(UserList.getBeans(app).isEmpty());
    }

    @Test
    public void qrCodeCarriesTheCustomersName() throws Exception {
        Activity detail = openDetail(customer("刘洋"));
        detail.findViewById(R.id.ll_user_detail_code).performClick();
        Activity code = next(detail, ActivityUserCode.class);
        assertEquals(String.format(app.getString(R.string.获取的测验报告), "刘洋"), text(code, R.id.tv_user_code_name));
        byte[] jpeg = Files.readAllBytes(qrFile("刘洋").toPath());
        // The file must start with the JPEG start-of-image bytes 0xFF 0xD8. The high byte is
        // shifted left by 8 and combined with the low byte, each masked to 0 to 255.
        assertEquals(0xFFD8, (jpeg[0] & 255) << 8 | jpeg[1] & 255);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        // The pixels are decoded back with ZXing's QR reader, which must yield the customer's
        // name.
        assertEquals("刘洋", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText());
    }

    @Test
    public void qrCodeFileIsReusedPerName() throws Exception {
        File cached = qrFile("陈静");
        // A file that already exists under the name's hash is kept as it is, with content
        // "cached". A different name gets a new non-empty file, and the old one still reads
        // "cached".
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "cached".getBytes());
        Activity code = open(ActivityUserCode.class, new Intent(app, ActivityUserCode.class).putExtra("Name", "陈静"));
        assertFalse(code.isFinishing());
        assertEquals("cached", new String(Files.readAllBytes(cached.toPath())));
        open(ActivityUserCode.class, new Intent(app, ActivityUserCode.class).putExtra("Name", "陈晨"));
        assertTrue(qrFile("陈晨").length() > 0);
        assertEquals("cached", new String(Files.readAllBytes(cached.toPath())));
    }

    @Test
    public void saveIsEnabledOnlyByARealChange() throws Exception {
        // The customer is created with name 孙丽, remark "r", male and born 1990, so save is enabled
        // only when a field differs from these.
        Activity detail = openDetail(customer("孙丽"));
        TextView save = detail.findViewById(R.id.tv_wt_right);
        EditText name = detail.findViewById(R.id.et_user_detail_name), remark = detail.findViewById(R.id.et_user_detail_remark);
        assertFalse(save.isEnabled());
        name.setText("孙莉");
        assertTrue(save.isEnabled());
        name.setText("孙丽");
        assertFalse(save.isEnabled());
        remark.setText("x");
        assertTrue(save.isEnabled());
        // An empty name disables save, even though it is a change.
        name.setText("");
        assertFalse(save.isEnabled());
        name.setText("孙丽");
        remark.setText("r");
        // Putting the name back and setting the remark to its original "r" returns to the saved
        // state, so save is off again.
        assertFalse(save.isEnabled());
        chooseGender(detail, 1);
        assertTrue(save.isEnabled());
        chooseGender(detail, 0);
        assertFalse(save.isEnabled());
        chooseYear(detail, 1991);
        assertTrue(save.isEnabled());
        chooseYear(detail, 1990);
        assertFalse(save.isEnabled());
    }

    @Test
    public void searchListsOnlyMatchesOrTheEmptyLine() throws Exception {
        customer("林一");
        customer("林二");
        customer("王五");
        Activity list = open(ActivityUserList.class);
        list.findViewById(R.id.ll_userlist_search).performClick();
        // The list's search bar hides while the dialog is up and shows again after a pick.
        assertEquals(View.GONE, list.findViewById(R.id.fl_userlist_search).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View empty = dialog.findViewById(R.id.tv_search_dialog_null);
        ListView found = search(dialog, "无此人");
        waitUntil("no match", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, rows(found));
        search(dialog, "林");
        waitUntil("two matches", () -> rows(found) == 2 && empty.getVisibility() == View.GONE);
        // 林二 was created after 林一, so it is listed first.
        assertEquals("林二", name(found, 0));
        assertEquals("林一", name(found, 1));
        click(found, 0, R.id.tv_auserlist);
        assertEquals("林二", title(next(list, ActivityUserIndex.class)));
        assertEquals(View.VISIBLE, list.findViewById(R.id.fl_userlist_search).getVisibility());
        // Opening a customer from the search puts them first among the recent beans.
        assertEquals("林二", UserList.getBeans(app).get(0).Name);
        // The box on "save to" searches the same way; a pick asks to save there
        Activity saveTo = open(ActivitySaveToUser.class, new Intent(app, ActivitySaveToUser.class).putExtra("DistinguishId", "D0"));
        saveTo.findViewById(R.id.ll_save_to_user_search).performClick();
        ListView found2 = search(ShadowDialog.getLatestDialog(), "王");
        waitUntil("one match", () -> rows(found2) == 1);
        click(found2, 0, R.id.tv_auserlist);
        assertTrue(XFPrompt.ccPromptDialog.isShowing());
        assertEquals(String.format(app.getString(R.string.确认将结果保存至), "王五"), text(XFPrompt.ccPromptDialog.getWindow().getDecorView(), R.id.tv_pd_content));
    }

    // ---------------------------------------------------------------- helpers

    private UserList[] users(String keyWord) throws Exception {
        // A page size of 999 brings back every customer in one page. The keyword is URL-encoded
        // because names are Chinese, and an empty keyword lists everyone.
        String body = post("User2/MyUserList", "PageIndex=1&PageSize=999&KeyWord=" + URLEncoder.encode(keyWord, "UTF-8"));
        HttpResult<MyUserList> r = new Gson().fromJson(body, TypeToken.getParameterized(HttpResult.class, MyUserList.class).getType());
        return r.Data.UserList;
    }

    /** A new customer on the server (born 1990, male, remark "r"), as the list gives it. */
    private UserList customer(String name) throws Exception {
        // A save with no DistinguishId creates the customer, with Sex 1 (male), Age 1990 (the
        // birth year) and remark "r". The first match of a search by the name is returned.
        post("Distinguish2/SaveDistinguishResult", "Name=" + URLEncoder.encode(name, "UTF-8") + "&Age=1990&Sex=1&Remark=r");
        return users(name)[0];
    }

    private DistinguishList[] history(UserList u, int type) throws Exception {
        // Only page 1 with at most 30 entries is read, which is enough for the handful of results
        // these tests create.
        String body = post("Distinguish2/DistinguishHistory", "UserCode=" + u.UserCode + "&Type=" + type + "&PageIndex=1&PageSize=30");
        HttpResult<MyDistinguishList> r = new Gson().fromJson(body, TypeToken.getParameterized(HttpResult.class, MyDistinguishList.class).getType());
        return r.Data.DistinguishList;
    }

    /** Uploads a test of this type (one photo pair) through the app's HttpUtils and saves it to the customer. */
    private void result(UserList u, int type) throws Exception {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("Type", type);
        // Both keys get the same 768 random bytes. Type 1 uses the forehead_ keys and any other
        // type uses plain rgb and pl.
        byte[] photo = new byte[768];
        new Random().nextBytes(photo);
        params.put(type == 1 ? "forehead_rgb" : "rgb", photo);
        params.put(type == 1 ? "forehead_pl" : "pl", photo);
        List<HttpResult<MyDistinguishTestResult>> got = new ArrayList<>();
        new HttpUtils<>(app, HttpAddress.A_上传检测结果, params, MyDistinguishTestResult.class, new ESHandler<MyDistinguishTestResult>() {
            @Override
            public void handleMessage(HttpResult<MyDistinguishTestResult> r) {
                got.add(r);
            }
        }, null).Start();
        // The callback runs asynchronously, so the list is polled until the reply is in before its
        // DistinguishId is used to save the result to the customer.
        waitUntil("the upload", () -> !got.isEmpty());
        post("Distinguish2/SaveDistinguishResult", "DistinguishId=" + got.get(0).Data.DistinguishId + "&UserCode=" + u.UserCode + "&Age=1990&Sex=1");
    }

    private Activity openIndex(UserList u, int type) {
        return open(ActivityUserIndex.class, new Intent(app, ActivityUserIndex.class).putExtra("serialmodel", u).putExtra("type", type));
    }

    private Activity openDetail(UserList u) {
        return open(ActivityUserDetail.class, new Intent(app, ActivityUserDetail.class).putExtra("serialmodel", u));
    }

    /** Where the QR code of this name is kept: the SD card's ZhiHuFu/image, named by the name's MD5. */
    private static File qrFile(String name) throws Exception {
        StringBuilder md5 = new StringBuilder();
        // Each byte of the MD5 digest becomes two lowercase hex digits; masking with 255 stops
        // negative bytes from sign-extending. This gives a 32-character file name.
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(name.getBytes("UTF-8")))
            md5.append(String.format("%02x", b & 255));
        return new File(Environment.getExternalStorageDirectory(), "ZhiHuFu/image/" + md5);
    }

    /** Picks option i (0 男, 1 女) from the gender chooser. */
    private static void chooseGender(Activity detail, int i) throws Exception {
        detail.findViewById(R.id.ll_user_detail_gender).performClick();
        choice(i).performClick();
        // The chooser is opened, option i is tapped, and pass(400) gives the screen time to show
        // the choice before the next assert.
        pass(400);
    }

    /** Turns the year wheel to this year and confirms. */
    private void chooseYear(Activity detail, int year) throws Exception {
        detail.findViewById(R.id.ll_user_detail_age).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        XFYearView wheel = popup.getContentView().findViewById(R.id.xfyv_p_user_view);
        pass(100);
        // The offset counts each year as one fifth of the wheel's height, so 1985 is 85 steps from
        // 1900, or 17 wheel heights down.
        wheel.scrollTo(0, (year - 1900) * wheel.getHeight() / 5);
        pass(300);
        // The popup's confirm is only pressed after pass(300), once the wheel has had time to
        // settle on the year.
        popup.getContentView().findViewById(R.id.tv_p_user_view).performClick();
        pass(200);
    }

    private static ListView search(Dialog dialog, String keyWord) {
        ((EditText) dialog.findViewById(R.id.et_search_dialog)).setText(keyWord);
        dialog.findViewById(R.id.tv_search_dialog_search).performClick();
        // The result list comes from the same dialog each time, so a second search reuses the
        // ListView the first search returned.
        return dialog.findViewById(R.id.lv_search_dialog_result);
    }

    /** One history page of the customer page: 0 full-face, 1 single-point (the pages lie left to right). */
    private static ListView page(Activity index, int i) {
        ViewPager pager = index.findViewById(R.id.vp_user_index);
        View a = pager.getChildAt(0), b = pager.getChildAt(1);
        // The ViewPager's child order need not match page order, so the child further left is page
        // 0. If i is 0 and a is left of b, a is returned; if i is 1, b is returned.
        return ((a.getLeft() < b.getLeft()) == (i == 0) ? a : b).findViewById(R.id.tlv_w_user_index);
    }

    private static int rows(ListView lv) {
        // The adapter count includes footer views. For example, 30 rows with a footer give a count
        // of 31, and this returns 30.
        return lv.getAdapter().getCount() - lv.getFooterViewsCount();
    }

    /** The list's footer line ("" while the list has no footer). */
    private static TextView footer(ListView lv) {
        // When there is a footer it is the adapter's last item. With no footer, a new empty
        // TextView is returned, so callers read "" instead of failing on null.
        return lv.getFooterViewsCount() == 0 ? new TextView(lv.getContext()) : lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.tv_rl_state);
    }

    private static String name(ListView lv, int i) {
        return text(lv.getAdapter().getView(i, null, lv), R.id.tv_auserlist);
    }

    private static void click(ListView lv, int i, int id) {
        lv.getAdapter().getView(i, null, lv).findViewById(id).performClick();
    }

    private static String title(Activity a) {
        return text(a, R.id.tv_wt_title);
    }

    /** Pulls the list up at its bottom, as a finger does. */
    private static void pullUp(ISwipeRefreshLayout isr, ListView lv) throws Exception {
        // The last item is selected so the list sits at its bottom, then the drag goes from y 400
        // up to 300.
        lv.setSelection(lv.getAdapter().getCount() - 1);
        pass(100);
        touch(isr, MotionEvent.ACTION_DOWN, 400);
        touch(isr, MotionEvent.ACTION_MOVE, 300);
        touch(isr, MotionEvent.ACTION_UP, 300);
    }

    private static void touch(View v, int action, float y) {
        // The event has down and event times of 0, x fixed at 100 and no meta state. Recycling
        // after dispatch returns it to the MotionEvent pool.
        MotionEvent e = MotionEvent.obtain(0, 0, action, 100, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
