/*
 * Drives the login screen and the session against the test server. requestCode() types a number
 * and waits until the server's last SMS code changes, and logIn() then types that code. push()
 * delivers a custom push message and runs the main looper, so its handling is finished before the
 * assertions. pushAccount() reads which account the push service has bound. exits() turns
 * System.exit into an exception for the flows where the app quits. The language tests set the
 * "SystemLanguageType" preference before opening a screen.
 */
package prirelin.zhihufu.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;

import prirelin.zhihufu.AppTest;
import prirelin.zhihufu.R;
import prirelin.zhihufu.activity.ActivityBlueToothBind;
import prirelin.zhihufu.activity.ActivityCountry;
import prirelin.zhihufu.activity.ActivityLogin;
import prirelin.zhihufu.activity.ActivityMain;
import prirelin.zhihufu.activity.ActivityWelcome;
import prirelin.zhihufu.bean.CountryBean;
import prirelin.zhihufu.common.BluetoothDeviceUUID;
import prirelin.zhihufu.common.SaleUserIDTooth;
import prirelin.zhihufu.country.LetterListView;
import prirelin.zhihufu.database.DatabaseHelper;
import prirelin.zhihufu.utils.SPUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login and account: SMS code, log in, country code, session, log out, forced logout, language, back. */
public class LoginTest extends AppTest {
    private static TextView view(Activity a, int id) {
        // Returns TextView, which also covers the EditText inputs because they are subclasses.
        return (TextView) a.findViewById(id);
    }

    /** A custom message through the push stand-in, handled on the main looper. */
    private void push(String json) {
        MessageReceiver.deliverMessage(app, json);
        // Idling runs the work the receiver posted, so the app has reacted by the time push()
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object pushAccount() throws Exception {
        // Reads the push service's private "account" field by reflection. It equals the login key
        // while logged in and is null after logout.
        Object service = PushServiceFactory.getCloudPushService();
        java.lang.reflect.Field f = service.getClass().getDeclaredField("account");
        f.setAccessible(true);
        return f.get(service);
    }

    /** The login screen with the number typed and a code requested; returns once the server made the code. */
    private ActivityLogin requestCode(String phone) throws Exception {
        ActivityLogin login = open(ActivityLogin.class);
        // The code seen before the request. Waiting for a change detects a new code even when an
        // earlier test made one, and Objects.equals handles a null when none exists yet.
        String before = server.getLastSmsCode();
        view(login, R.id.et_login_phone).setText(phone);
        view(login, R.id.tv_login_get).performClick();
        waitUntil("the SMS code", () -> !Objects.equals(before, server.getLastSmsCode()));
        return login;
    }

    private ActivityLogin logIn(String phone) throws Exception {
        ActivityLogin login = requestCode(phone);
        // Uses the server's latest code, so it depends on the requestCode call just above.
        view(login, R.id.et_login_code).setText(server.getLastSmsCode());
        view(login, R.id.tv_login_login).performClick();
        return login;
    }

    /**
     * Like Runnable, but allows checked exceptions from the action.
     */
    interface Action {
        void run() throws Exception;
    }

    /** Runs the action with System.exit turned into a SecurityException; true when the app tried to exit. */
    private static boolean exits(Action action) throws Exception {
        // checkPermission does nothing, so every other check passes and only exit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The exception leaves System.exit and unwinds to the catch below, so the process
                // keeps running.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            // Runs whether the action exits, returns or throws another exception; any other
            // exception still propagates after the reset.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void getCodeStartsCountdownAndServerSendsIt() throws Exception {
        String phone = newPhone();
        ActivityLogin login = requestCode(phone);
        TextView get = view(login, R.id.tv_login_get);
        assertFalse(get.isEnabled());
        String countdown = get.getText().toString();
        // Either 60 or 59 is accepted, since a second may pass between the click and this read.
        assertTrue(countdown, countdown.equals(String.format(login.getString(R.string.s后重发), 60))
                || countdown.equals(String.format(login.getString(R.string.s后重发), 59)));
        // the code was made for this number and country code
        assertTrue(post("User2/Verify", "Mobile=" + phone + "&nationCode=86&Code=" + server.getLastSmsCode()).contains("\"Success\":true"));
        // Advances the main looper 61 seconds, past the 60-second countdown, after which the
        // button is enabled again with its original label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(get.isEnabled());
        assertEquals(login.getString(R.string.获取验证码), get.getText().toString());
    }

    @Test
    public void getCodeWithoutNumberOrRefusedByServerStopsCountdown() throws Exception {
        ActivityLogin login = open(ActivityLogin.class);
        TextView get = view(login, R.id.tv_login_get);
        String before = server.getLastSmsCode();
        // An empty number is caught locally: a toast, the button stays enabled and no request is
        // made.
        get.performClick();
        assertEquals(login.getString(R.string.手机号不能为空), toast());
        assertTrue(get.isEnabled());
        // the server refuses a malformed number: its Message is shown and the countdown stops
        view(login, R.id.et_login_phone).setText("12");
        get.performClick();
        assertFalse(get.isEnabled());
        // The button is disabled while the request runs and comes back when the refusal arrives.
        // The toast then shows the server's Message.
        waitUntil("the refusal", () -> get.isEnabled());
        assertEquals("请输入正确的手机号", toast());
        assertEquals(login.getString(R.string.获取验证码), get.getText().toString());
        // The refused request made no new code.
        assertEquals(before, server.getLastSmsCode());
    }

    @Test
    public void logInStoresSessionBindsPushAndOpensBindOrMain() throws Exception {
        ActivityLogin login = logIn(newPhone());
        // A new non-doctor account goes to the bind-device screen, and the push service is bound
        // to its login key.
        started(login, ActivityBlueToothBind.class);
        assertTrue(SaleUserIDTooth.Login(app));
        assertFalse(SaleUserIDTooth.getIsDoctor(app));
        assertEquals(SaleUserIDTooth.getLoginKey(app), pushAccount());
        // a doctor whose account has a device: stored, and the main screen opens
        String doctor = newPhone();
        server.addDoctor(doctor);
        // loginAs sets the session directly, so DeviceBind below is posted as this doctor before
        // the UI login runs.
        loginAs(doctor);
        post("User2/DeviceBind", "Mac=D0C7&Name=ZHF-DOC");
        login = logIn(doctor);
        started(login, ActivityMain.class);
        assertTrue(SaleUserIDTooth.getIsDoctor(app));
        // The device the server lists for the account is stored locally by its Name and UnRealMac.
        assertEquals("ZHF-DOC", BluetoothDeviceUUID.getBluetoothDeviceUUID(app).Name);
        assertEquals("D0C7", BluetoothDeviceUUID.getBluetoothDeviceUUID(app).UnRealMac);
        assertEquals(SaleUserIDTooth.getLoginKey(app), pushAccount());
    }

    @Test
    public void loginButtonNeedsNumberAndCodeAndWrongCodeFails() throws Exception {
        ActivityLogin login = requestCode(newPhone());
        TextView button = view(login, R.id.tv_login_login);
        EditText code = (EditText) view(login, R.id.et_login_code);
        // The login button needs both the number and the code to be non-empty. "1" is enough to
        // enable it even though it is wrong.
        assertFalse(button.isEnabled());
        code.setText("1");
        assertTrue(button.isEnabled());
        view(login, R.id.et_login_phone).setText("");
        assertFalse(button.isEnabled());
        view(login, R.id.et_login_phone).setText(newPhone());
        assertTrue(button.isEnabled());
        // a wrong code: the server's Message, no session, no next screen
        button.performClick();
        // isLockedTouch is true while the request runs, so waiting for it to drop means the reply
        // has been handled.
        waitUntil("the refusal", () -> !login.isLockedTouch);
        assertEquals("验证码错误或已过期", toast());
        assertFalse(SaleUserIDTooth.Login(app));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** The letter headers the country list shows, in order. */
    private static String headers(ActivityCountry country) {
        // The ListView is the LetterListView's first child.
        ListView list = (ListView) ((LetterListView) country.findViewById(R.id.lv_country)).getChildAt(0);
        ListAdapter adapter = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItemViewType(i) == 0)
                sb.append(((TextView) adapter.getView(i, null, list).findViewById(R.id.tv_country_sx)).getText());
        return sb.toString();
    }

    @Test
    public void countryPickerGroupsByLetterAndItsCodeIsSent() throws Exception {
        // Types 3 and 4 give the same letter headers. Type 2 groups names differently, as the
        // later assertion shows.
        SPUtils.put(app, "SystemLanguageType", 3);
        assertEquals("ABCDEFGHIJKLMNPQRSTUV", headers(open(ActivityCountry.class)));
        SPUtils.put(app, "SystemLanguageType", 4);
        assertEquals("ABCDEFGHIJKLMNPQRSTUV", headers(open(ActivityCountry.class)));
        SPUtils.put(app, "SystemLanguageType", 2);
        ActivityLogin login = open(ActivityLogin.class);
        view(login, R.id.tv_login_nation).performClick();
        // The nation tap starts the picker for a result. The test opens that same intent itself
        // and later passes the picker's result back with receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        ActivityCountry country = open(ActivityCountry.class, request.intent);
        // Chinese names are grouped by the pinyin of their first character
        assertEquals("ABDEFGHJKLMNPRSTWXYZ", headers(country));
        ListView list = (ListView) ((LetterListView) country.findViewById(R.id.lv_country)).getChildAt(0);
        // Finds the row whose RealName is "日本" and taps it, which finishes the picker with that
        // country's code.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("日本".equals(((CountryBean) list.getAdapter().getItem(i)).RealName))
                list.getAdapter().getView(i, null, list).findViewById(R.id.ll_country).performClick();
        assertTrue(country.isFinishing());
        shadowOf(login).receiveResult(request.intent, shadowOf(country).getResultCode(), shadowOf(country).getResultIntent());
        assertEquals("+81", view(login, R.id.tv_login_nation).getText().toString());
        String phone = newPhone();
        String before = server.getLastSmsCode();
        view(login, R.id.et_login_phone).setText(phone);
        view(login, R.id.tv_login_get).performClick();
        waitUntil("the SMS code", () -> !Objects.equals(before, server.getLastSmsCode()));
        // Verify succeeds with nationCode=81, so the code was made for the picked country code
        // rather than 86.
        assertTrue(post("User2/Verify", "Mobile=" + phone + "&nationCode=81&Code=" + server.getLastSmsCode()).contains("\"Success\":true"));
    }

    @Test
    public void storedSessionSkipsLoginAndScopesTheDevices() throws Exception {
        // Two accounts each bind a device. Only the second one's session remains stored.
        loginAs(newPhone());
        post("User2/DeviceBind", "Mac=AA01&Name=ZHF-ONE");
        loginAs(newPhone());
        post("User2/DeviceBind", "Mac=BB02&Name=ZHF-TWO");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Opened with the launcher intent. pass(2100) runs the welcome screen long enough for it
        // to move on, and it goes to main because a session exists.
        Activity welcome = open(ActivityWelcome.class, launch);
        pass(2100);
        started(welcome, ActivityMain.class);
        // The device is the second account's, not the first's.
        assertEquals("ZHF-TWO", BluetoothDeviceUUID.getBluetoothDeviceUUID(app).Name);
        assertEquals("BB02", BluetoothDeviceUUID.getBluetoothDeviceUUID(app).UnRealMac);
    }

    @Test
    public void logOutClearsSessionAndDeviceAndOpensLogin() throws Exception {
        long id = loginAs(newPhone());
        storeBoundDevice("ZHF-OUT", "0A0B");
        ActivityMain main = open(ActivityMain.class);
        // The history database file is named by user id + "history.db". After logout the name uses
        // -1.
        assertTrue(DatabaseHelper.getDatabase(app).getPath().endsWith(id + "history.db"));
        main.findViewById(R.id.iv_main_more).performClick();
        main.findViewById(R.id.ll_main_more_logout).performClick();
        // Confirms the logout prompt.
        confirm();
        started(main, ActivityLogin.class);
        assertFalse(SaleUserIDTooth.Login(app));
        // Logout empties the login key and the stored MAC, and unbinds the push account (null
        // below).
        assertEquals("", SaleUserIDTooth.getLoginKey(app));
        assertEquals("", BluetoothDeviceUUID.getBluetoothDeviceUUID(app).UnRealMac);
        assertTrue(DatabaseHelper.getDatabase(app).getPath().endsWith("-1history.db"));
        assertNull(pushAccount());
        assertTrue(main.isFinishing());
    }

    @Test
    public void forcedLogoutByPushOpensLoginWithPromptOnce() throws Exception {
        loginAs(newPhone());
        ActivityMain main = open(ActivityMain.class);
        // MessageType "-1" forces logout: the XFIsXiaXian flag is stored, login starts and main
        // finishes.
        push("{\"MessageType\":\"-1\"}");
        Intent intent = started(main, ActivityLogin.class);
        assertTrue((Boolean) SPUtils.get(app, "XFIsXiaXian", false));
        assertTrue(main.isFinishing());
        // Opening login with the started intent shows the prompt dialog.
        ActivityLogin login = open(ActivityLogin.class, intent);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(login.getString(R.string.您的账号已在其它地方登录), ((TextView) prompt.findViewById(R.id.tv_pd_content)).getText().toString());
        // A second kick ("-2") arriving while already logged out starts nothing, so the prompt
        // appears once.
        push("{\"MessageType\":\"-2\"}");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void onlyValidKickMessagesWhileLoggedInForceLogout() throws Exception {
        // A kick before any login is ignored. Bad JSON, another type and a missing type are
        // ignored too.
        push("{\"MessageType\":\"-1\"}");
        loginAs(newPhone());
        push("not json");
        push("{\"MessageType\":\"3\"}");
        push("{}");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse((Boolean) SPUtils.get(app, "XFIsXiaXian", false));
        push("{\"MessageType\":\"-2\"}");
        // Only "-2" acts. Its intent carries the flag and the session is cleared.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("XFIsXiaXian", false));
        assertFalse(SaleUserIDTooth.Login(app));
    }

    @Test
    public void languageChoiceIsStoredAndRestartsInThatLanguage() throws Exception {
        loginAs(newPhone());
        ActivityMain main = open(ActivityMain.class);
        main.findViewById(R.id.iv_main_more).performClick();
        main.findViewById(R.id.ll_main_more_language).performClick();
        // The entry choice(3) returns stores type 4, so a list index maps to type index + 1.
        TextView korean = choice(3);
        assertEquals("한국어", korean.getText().toString());
        korean.performClick();
        // After the choice the app exits within 400 ms. exits() catches that exit.
        assertTrue(exits(() -> pass(400)));
        // The default of 1 applies only if nothing was stored.
        assertEquals(4, SPUtils.get(app, "SystemLanguageType", 1));
        assertTrue(main.isFinishing());
        started(main, ActivityMain.class);
        // The restarted app shows the login title for type 4.
        assertEquals("로그인", view(open(ActivityLogin.class), R.id.tv_wt_title).getText().toString());
    }

    @Test
    public void languageTypesShowTheirStrings() throws Exception {
        Locale system = Locale.getDefault();
        try {
            // Index 0 is unused because types start at 1. Type 1 follows the system locale, set to
            // KOREAN here, so it shows the same title as type 4.
            String[] titles = {null, "로그인", "登录", "Log in", "로그인"};
            Locale.setDefault(Locale.KOREAN);
            for (int type = 1; type <= 4; type++) {
                SPUtils.put(app, "SystemLanguageType", type);
                assertEquals(titles[type], view(open(ActivityLogin.class), R.id.tv_wt_title).getText().toString());
            }
        } finally {
            // Restores the default locale so later tests are not affected.
            Locale.setDefault(system);
        }
    }

    @Test
    public void backOnLoginFinishesAndExits() throws Exception {
        ActivityLogin login = open(ActivityLogin.class);
        // Back on the login screen both finishes it and exits the process.
        assertTrue(exits(login::onBackPressed));
        assertTrue(login.isFinishing());
    }
}
