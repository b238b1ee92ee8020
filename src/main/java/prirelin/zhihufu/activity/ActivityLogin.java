/*
 * Logs a user in with a phone number, a country dialing code and an SMS code. The phone and code
 * are prefilled from preferences, with 86 as the default code, and the country picker can replace
 * the code. Requesting a code starts a 60-second countdown at once, and a failed request undoes
 * it. Verify checks the code, stores the returned user ID and key, then getDevices fetches the
 * device list: on success the phone and code are saved and the user goes to the bind screen when
 * the list is empty, or to the main screen after the first device is stored.
 */
package prirelin.zhihufu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.CountryBean;
import prirelin.zhihufu.bean.MyDevice;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.common.BluetoothDeviceUUID;
import prirelin.zhihufu.common.HttpAddress;
import prirelin.zhihufu.common.SaleUserIDTooth;
import prirelin.zhihufu.http.HttpUtils;
import prirelin.zhihufu.http.XFProgressDialog;
import prirelin.zhihufu.http.bean.ESHandler;
import prirelin.zhihufu.http.bean.HttpResult;
import prirelin.zhihufu.utils.KeyBoardUtils;
import prirelin.zhihufu.utils.SPUtils;
import prirelin.zhihufu.utils.StringUtils;
import prirelin.zhihufu.view.XFPrompt;

/**
 * 登入界面
 */

public class ActivityLogin extends BaseActivity {
    EditText etPhone;
    EditText etCode;
    TextView tvNation;//国家选择
    TextView tvGet;
    TextView tvLogin;
    XFProgressDialog xfProgressDialog;
    /**
     * Dialing code sent with each request; it is changed only by the country picker result.
     */
    int Nation;//国家代码
    private MyCountDownTimer myTimer;
    /**
     * Set while the countdown runs; it is written but never read in this class.
     */
    boolean isCountStart;
    /**
     * Makes the automatic keyboard opening happen on the first window focus change only.
     */
    boolean isfirst = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Called before the form is built, so opening this screen always goes through
        // SaleUserIDTooth.LogOut first.
        SaleUserIDTooth.LogOut(this);
        TitleBarText(IdToString(R.string.登入));
        findView();
    }

    private void findView() {
        etPhone = (EditText) findViewById(R.id.et_login_phone);
        etCode = (EditText) findViewById(R.id.et_login_code);
        etPhone.addTextChangedListener(textWatcher);
        etCode.addTextChangedListener(textWatcher);
        tvNation = (TextView) findViewById(R.id.tv_login_nation);
        String account = (String) SPUtils.get(getApplicationContext(), "LoginUserPhone", "");
        // With nothing saved the picker label starts as +86.
        Nation = (int) SPUtils.get(getApplicationContext(), "LoginUserCode", 86);
        tvNation.setText("+" + Nation);
        tvGet = (TextView) findViewById(R.id.tv_login_get);
        tvGet.setText(IdToString(R.string.获取验证码));
        tvGet.setEnabled(true);
        tvLogin = (TextView) findViewById(R.id.tv_login_login);
        // Disabled until the text watcher sees both fields non-empty.
        tvLogin.setEnabled(false);
        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Verify();
            }
        });
        tvNation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityLogin.this, ActivityCountry.class);
                // Request code 200 is the one onActivityResult checks for.
                startActivityForResult(intent, 200);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });
        tvGet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.StringNotNull(etPhone.getText().toString())) {
                    // The countdown starts before the request is sent, so a failure must cancel
                    // it.
                    myTimer = new MyCountDownTimer(60 * 1000, 1000);
                    myTimer.start();
                    isCountStart = true;
                    tvGet.setEnabled(false);
                    GetVerificationCode(etPhone.getText().toString());
                } else {
                    ToastShow(R.string.手机号不能为空);
                }
            }
        });
        // The XFIsXiaXian extra shows a notice popup whose button does nothing beyond closing it.
        if (getIntent().getBooleanExtra("XFIsXiaXian", false)) {
            XFPrompt.ShowPopupWindow(this, IdToString(R.string.下线), IdToString(R.string.您的账号已在其它地方登录), IdToString(R.string.知道了), null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }, null, false, true);
        }
        // A saved phone is filled in with the cursor placed after its last digit.
        if (!account.equals("")) {
            etPhone.setText(account);
            etPhone.setSelection(account.length());
        }
    }

    /**
     * The 200 ms delay lets the window settle before focus moves to the phone field and the
     * keyboard opens; this is skipped when the notice popup is shown.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        //点击出现唤起键盘的时候进行相应的设置
        if (!getIntent().getBooleanExtra("XFIsXiaXian", false)) {
            if (hasFocus && etPhone != null && isfirst) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        etPhone.setFocusable(true);
                        etPhone.setFocusableInTouchMode(true);
                        etPhone.requestFocus();
                        KeyBoardUtils.openKeybord(etPhone, getApplicationContext());
                    }
                }, 200);
            }
        }
        // Cleared on every call, so even a skipped first call stops later ones from opening the
        // keyboard.
        isfirst = false;
    }

    /**
     * Shared by both fields, so an edit in either one rechecks both.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            //处理登入是否可以点击
            if (StringUtils.StringNotNull(etPhone.getText().toString()) && StringUtils.StringNotNull(etCode.getText().toString()))
                tvLogin.setEnabled(true);
            else
                tvLogin.setEnabled(false);
        }

    };

    /**
     * Only failure is handled: the countdown is stopped, the button label and state are restored
     * and the message is shown; on success the countdown keeps running.
     */
    private void GetVerificationCode(String mobilenumber) {
        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        arrayMap.put("Mobile", mobilenumber);
        arrayMap.put("nationCode", Nation);
        arrayMap.put("Admin", "ADMIN_PLACEHOLDER");
        arrayMap.put("Password", "PASSWORD_PLACEHOLDER");
        new HttpUtils<>(this, HttpAddress.A_获取验证码接口, arrayMap, Object.class, new ESHandler<Object>() {
            @Override
            public void handleMessage(HttpResult<Object> result) {
                super.handleMessage(result);
                if (!result.Success) {
                    isCountStart = false;
                    if (myTimer != null) {
                        myTimer.cancel();
                        tvGet.setText(IdToString(R.string.获取验证码));
                    }
                    tvGet.setEnabled(true);
                    ToastShow(result.Message);
                }
            }
        }, null).Start();
    }

    /**
     * The dialog guard stops a second tap from sending again. The dialog stays open and touches
     * stay locked until getDevices replies, so Verify and getDevices run as one step.
     */
    private void Verify() {
        if (xfProgressDialog == null || !xfProgressDialog.isShowing()) {
            isLockedTouch = true;
            xfProgressDialog = new XFProgressDialog(this);
            xfProgressDialog.setCancelable(false);
            xfProgressDialog.show();
            ArrayMap<String, Object> arrayMap = new ArrayMap<>();
            arrayMap.put("Mobile", etPhone.getText().toString());
            arrayMap.put("nationCode", Nation);
            arrayMap.put("Code", etCode.getText().toString());
            new HttpUtils<>(this, HttpAddress.A_验证验证码, arrayMap, SaleUserIDTooth.class, new ESHandler<SaleUserIDTooth>() {
                @Override
                public void handleMessage(HttpResult<SaleUserIDTooth> result) {
                    super.handleMessage(result);
                    if (result.Success) {
                        //获取成功去查询设备状态
                        SaleUserIDTooth.setSaleUserId(getApplicationContext(), result.SaleUserId, result.Data.IsDoctor, result.Data.LoginKey);
                        // The success message from this reply is passed on and shown only after
                        // the device list also succeeds.
                        getDevices(result.SaleUserId, result.Message);
                    } else {
                        if (xfProgressDialog != null && xfProgressDialog.isShowing())
                            xfProgressDialog.dismiss();
                        isLockedTouch = false;
                        ToastShow(result.Message);
                    }
                }
            }, xfProgressDialog).Start();
        }
    }

    /**
     * Called only from Verify, after the user ID and login key have been stored.
     */
    private void getDevices(final long SaleUserId, final String message) {
        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        arrayMap.put("SaleUserId", SaleUserId);
        new HttpUtils<>(this, HttpAddress.A_我的设备列表, arrayMap, MyDevice.class, new ESHandler<MyDevice>() {
            @Override
            public void handleMessage(HttpResult<MyDevice> result) {
                super.handleMessage(result);
                if (xfProgressDialog != null && xfProgressDialog.isShowing())
                    xfProgressDialog.dismiss();
                isLockedTouch = false;
                if (result.Success) {
                    ToastShow(message);
                    KeyBoardUtils.closeKeybord(etPhone, getApplicationContext());
                    SPUtils.put(getApplicationContext(), "LoginUserPhone", etPhone.getText().toString());
                    SPUtils.put(getApplicationContext(), "LoginUserCode", Nation);
                    // A null Data, a null DeviceList or an empty one all count as no devices.
                    if (result.Data == null || result.Data.DeviceList == null || result.Data.DeviceList.length <= 0) {
                        //去绑定界面
                        jumpActivity(ActivityBlueToothBind.class, null, true);

                    } else {
                        //设备列表大于等于1
                        BluetoothDeviceUUID.setBluetoothDeviceUUIDName(getApplicationContext(), result.Data.DeviceList[0].Name);
                        BluetoothDeviceUUID.setBluetoothDeviceUUIDUnRealMac(getApplicationContext(), result.Data.DeviceList[0].Mac);
                        //为首个设备设置主页并跳转
                        jumpActivity(ActivityMain.class, null, true);

                    }
                } else {
                    // A failed list request clears the stored user ID, so the user stays logged
                    // out.
                    SaleUserIDTooth.clearSaleUserId(getApplicationContext());
                    ToastShow(result.Message);
                }
            }
        }, xfProgressDialog).Start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 200 && data != null) {
            CountryBean countryBean = (CountryBean) data.getSerializableExtra("code");
            // The chosen country Code must be numeric, or Integer.valueOf throws
            // NumberFormatException.
            Nation = Integer.valueOf(countryBean.Code);
            tvNation.setText("+" + Nation);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen leaves the foreground.
        KeyBoardUtils.closeKeybord(etPhone, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops later ticks from writing to the label after the screen is gone.
        if (myTimer != null)
            myTimer.cancel();
    }

    /**
     * Counts down in one-second ticks from the length given at start.
     */
    class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            //倒计时
            isCountStart = true;
            // A tick with 59000 ms left puts 59 into the s后重发 format string.
            tvGet.setText(String.format(IdToString(R.string.s后重发), (millisUntilFinished / 1000)));
        }

        @Override
        public void onFinish() {//计时完毕时触发
            isCountStart = false;
            tvGet.setEnabled(true);
            tvGet.setText(IdToString(R.string.获取验证码));
        }
    }

    @Override
    public void onBackPressed() {
        //退出就关闭进程
        finish();
        // After finish, System.exit(0) ends the whole process, so back on this screen closes the
        // app instead of returning to an earlier screen.
        System.exit(0);
    }
}
