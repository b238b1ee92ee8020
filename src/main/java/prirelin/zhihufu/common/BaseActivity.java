/*
 * Base class for the app's screens. onCreate applies the saved language, tries vendor-specific
 * dark status-bar icons, and registers with EventBus and BaseActivityManager; onDestroy undoes
 * both registrations. onResume sets the screen as BaseActivityManager.baseInActivity and reports
 * to StatService. Title-bar helpers look up fixed view ids, so they only work once the subclass
 * has set a layout that contains them. jumpActivity turns an ArrayMap into Intent extras by key
 * prefix and value type, then starts the target with a slide animation. Touch and key dispatch can
 * be blocked with isLockedTouch, or watched for a left-edge swipe that acts as Back.
 */
package prirelin.zhihufu.common;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tencent.stat.StatService;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import prirelin.zhihufu.R;
import prirelin.zhihufu.activity.ActivityTestResult;
import prirelin.zhihufu.activity.ActivityWelcome;
import prirelin.zhihufu.eventbus.BaseEventActivity;
import prirelin.zhihufu.utils.ScreenUtils;
import prirelin.zhihufu.utils.StringUtils;
import prirelin.zhihufu.utils.ToastUtils;

public class BaseActivity extends AppCompatActivity {

    /**
     * While true, dispatchTouchEvent and dispatchKeyEvent consume every event and pass none on;
     * onCreate resets it to false.
     */
    public boolean isLockedTouch = false;//是否锁死屏幕
    /**
     * Turns on the left-edge swipe check in dispatchTouchEvent; it must be set after
     * super.onCreate, which resets it to false.
     */
    public boolean isDispatchTouchEventBack = false;//屏幕手势辅助返回
    ImageView ivBack;//左
    TextView tvTitle;//中
    TextView tvRight;//右
    View vBg;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs inside super.onCreate, before a subclass inflates its layout, so the layout's
        // resources resolve in the chosen locale.
        BaseActivityManager.setLanguageType(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //小米，失败时改用魅族方式
            setXiaoMiStatusBarDarkMode(true);
        }
        // Paired with unregister in onDestroy; EventBus refuses to register a class with no
        // @Subscribe method, and onBaseEvent gives every subclass one.
        EventBus.getDefault().register(this);
        BaseActivityManager.addActivity(this);
        isLockedTouch = false;
        isDispatchTouchEventBack = false;
    }

    /**
     * Reads the MIUI dark-mode flag by reflection and sets it through Window.setExtraFlags, where
     * darkmode picks either the flag or 0 for the bits masked by darkModeFlag. Any reflection
     * failure, for example a missing MiuiWindowManager class, falls through to
     * setMeizuStatusBarDarkIcon(true), which always asks for dark icons whatever darkmode was.
     */
    public void setXiaoMiStatusBarDarkMode(boolean darkmode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // ActivityTestResult skips this block completely, so it keeps the default
                // status-bar icons and never reaches the Meizu fallback either.
                if (!getClass().getName().equals(ActivityTestResult.class.getName())) {
                    Window window = getWindow();
                    Class clazz = window.getClass();
                    Class layoutParamsClass = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                    Field field = layoutParamsClass.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                    // The field is static, so the object passed to getInt is not used.
                    int darkModeFlag = field.getInt(layoutParamsClass);
                    Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
                    setExtraFlags.invoke(getWindow(), darkmode ? darkModeFlag : 0, darkModeFlag);
                }
            } catch (Exception e) {
                setMeizuStatusBarDarkIcon(true);
            }
        }
    }

    /**
     * Sets or clears the dark-icon bit in the meizuFlags field of the window attributes and then
     * reapplies them. If those fields are missing, API 23 and up gets
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which replaces any other system UI flags on the decor view.
     * API 21 and 22 only get a grey status bar, because the text colour is left unchanged there.
     */
    public void setMeizuStatusBarDarkIcon(boolean dark) {
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            if (dark) {
                // Bitwise OR sets only this bit; for example a value of 0b0100 with a bit of
                // 0b0001 becomes 0b0101, and the else branch clears the bit with AND of its
                // complement.
                value |= bit;
            } else {
                value &= ~bit;
            }
            meizuFlags.setInt(lp, value);
            getWindow().setAttributes(lp);
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);//改变文字颜色
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//不改变文字颜色
                getWindow().setStatusBarColor(Color.parseColor("#999999"));
            }
        }
    }

    /**
     * color is a colour value, not a resource id. Like the other title-bar helpers, this throws if
     * the layout lacks the expected view id.
     */
    public void TitleBarBg(int color) {
        vBg = findViewById(R.id.v_wt);
        vBg.setBackgroundColor(color);
    }

    public void TitleBarText(String title) {
        tvTitle = (TextView) findViewById(R.id.tv_wt_title);
        tvTitle.setText(title);
    }

    /**
     * An iconRes of 0 or less keeps the image set in the layout; the button calls onBackPressed,
     * so a subclass override of it is used here as well.
     */
    public void TitleBarBack(int iconRes) {
        ivBack = (ImageView) findViewById(R.id.iv_wt_back);
        ivBack.setVisibility(View.VISIBLE);
        if (iconRes > 0) {
            ivBack.setImageResource(iconRes);
        }
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Enables the view on every call, undoing an earlier TitleBarRightTextEnable(false).
     */
    public void TitleBarRightText(String rightText, View.OnClickListener onClickListener) {
        tvRight = (TextView) findViewById(R.id.tv_wt_right);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setEnabled(true);
        tvRight.setText(rightText);
        tvRight.setOnClickListener(onClickListener);
    }

    /**
     * The null check makes this a no-op until TitleBarRightText has bound tvRight.
     */
    public void TitleBarRightTextEnable(boolean enable) {
        if (tvRight != null) {
            tvRight.setEnabled(enable);
        }
    }

    /**
     * Returns an empty string, instead of throwing, when the id is unknown or the lookup fails.
     */
    public String IdToString(int stringResources) {
        String returnString = "";
        try {
            returnString = getResources().getString(stringResources);
        } catch (Exception e) {
        }
        return returnString;
    }

    /**
     * Shows nothing for strings that StringUtils.StringNotNull rejects, and swallows any exception
     * from showing the toast.
     */
    public void ToastShow(String toastString) {
        try {
            if (StringUtils.StringNotNull(toastString)) {
                ToastUtils.showToast(this, toastString);
            }
        } catch (Exception e) {
        }
    }

    /**
     * An unknown id becomes the empty string from IdToString before it reaches the String
     * overload.
     */
    public void ToastShow(int toastResources) {
        try {
            ToastShow(IdToString(toastResources));
        } catch (Exception e) {
        }
    }

    /**
     * Receives BaseEventActivity posts on the main thread; because this method is declared here,
     * every subclass can register with EventBus even if it subscribes to nothing itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBaseEvent(BaseEventActivity event) {
        if (event.getEventData() == null) {

        } else if (!(event.getEventData() instanceof Integer)) {

        } else if (-100 == (int) event.getEventData()) {

        } else if (10 == (int) event.getEventData()) {

        }
    }

    /**
     * 跳转新的activity
     *
     * @param jumpClass
     * @param arrayMaps
     */
    public void jumpActivity(Class<?> jumpClass, ArrayMap<String, Object> arrayMaps) {
        // Same as the three-argument form with isNeedFinsh false, so the current activity stays on
        // the back stack.
        jumpActivity(jumpClass, arrayMaps, false);
    }

    /**
     * 跳转新的activity
     *
     * @param jumpClass
     * @param arrayMaps
     * @param isNeedFinsh
     */
    public void jumpActivity(Class<?> jumpClass, ArrayMap<String, Object> arrayMaps, boolean isNeedFinsh) {
        // A null jumpClass makes the whole call a no-op, including the finish.
        if (jumpClass != null) {
            Intent intent = new Intent(this, jumpClass);
            if (arrayMaps != null) {
                int count = arrayMaps.size();
                for (int j = 0; j < count; j++) {
                    String key = arrayMaps.keyAt(j);
                    Object dataValue = arrayMaps.valueAt(j);
                    // Null values are dropped, so the key is absent in the started activity
                    // instead of being present with null.
                    if (dataValue != null) {
                        // The key prefix is checked before the value type: keys starting with
                        // serial or parcelable are cast to Serializable or Parcelable. Other keys
                        // pick the putExtra overload by runtime type; for example the key count
                        // with Integer 3 becomes an int extra.
                        if (key.startsWith("serial")) {
                            intent.putExtra(key, (Serializable) dataValue);
                        } else if (key.startsWith("parcelable")) {
                            intent.putExtra(key, (Parcelable) dataValue);
                        } else if (dataValue instanceof String) {
                            intent.putExtra(key, (String) dataValue);
                        } else if (dataValue instanceof Integer) {
                            intent.putExtra(key, (int) dataValue);
                        } else if (dataValue instanceof Boolean) {
                            intent.putExtra(key, (boolean) dataValue);
                        } else if (dataValue instanceof Float) {
                            intent.putExtra(key, (Float) dataValue);
                        } else if (dataValue instanceof Long) {
                            intent.putExtra(key, (Long) dataValue);
                        } else {
                            intent.putExtra(key, (String) dataValue);
                        }
                    }
                }
            }
            // finish is called before startActivity, so Back from the new screen does not return
            // here.
            if (isNeedFinsh) {
                finish();
            }
            startActivity(intent);
            // An activity hosted inside a parent sets the slide transition on the parent instead
            // of on itself.
            if (getParent() != null) {
                getParent().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            } else {
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        }
    }

    /**
     * True from onPause until the next onResume.
     */
    public boolean isPause = false;//是否暂停

    @Override
    protected void onResume() {
        super.onResume();
        // Each resumed activity overwrites this shared reference, so it points to the most
        // recently resumed one.
        BaseActivityManager.baseInActivity = this;
        isPause = false;
        StatService.onResume(this);
        // Every screen except ActivityWelcome calls SaleUserIDTooth.AliPushUpdate on each resume,
        // passing the value from getAlipushKeyTime.
        if (!getClass().getName().equals(ActivityWelcome.class.getName())) {
            SaleUserIDTooth.AliPushUpdate(getApplicationContext(), SaleUserIDTooth.getAlipushKeyTime(getApplicationContext()));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
        StatService.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the registrations in onCreate; without them EventBus and the static list would
        // keep a reference to this activity after it is destroyed.
        EventBus.getDefault().unregister(this);
        BaseActivityManager.removeActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Does not call super.onBackPressed; finish followed by overridePendingTransition plays
        // the reverse slide on the way out.
        finish();
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Lets Glide drop cached images to match the memory level the system reports.
        Glide.get(this).trimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true marks the event as handled, so no view receives it.
        if (isLockedTouch) {
            return true;
        } else {
            try {
                if (isDispatchTouchEventBack) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Start point and time of the gesture, compared at ACTION_UP.
                            downX = ev.getRawX();
                            downY = ev.getRawY();
                            downTime = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            break;
                        case MotionEvent.ACTION_UP:
                            // Raw screen coordinates; on a 1080 px wide screen, for example, the
                            // touch must start left of 270 px, move more than 50 px right, drift
                            // less than 80 px vertically and end within 160 ms.
                            upX = ev.getRawX();
                            upY = ev.getRawY();
                            upTime = System.currentTimeMillis();
                            // 从屏幕左侧四分之一处快速右滑视为返回
                            if (downX < ScreenUtils.getWidth(this) / 4.0f && upX - downX > 50 && Math.abs(upY - downY) < 80 && upTime - downTime < 160) {
                                onBackPressed();
                            }
                            break;
                    }
                }
                // The swipe check does not consume the event; it still reaches the views even
                // after onBackPressed has run.
                return super.dispatchTouchEvent(ev);
            } catch (Exception e) {
                // Any exception thrown during dispatch is swallowed and the event is reported as
                // unhandled.
                return false;
            }
        }
    }

    /**
     * Gesture state for one activity, kept from ACTION_DOWN to ACTION_UP of the same touch.
     */
    float downX = 0;
    float downY = 0;
    long downTime = 0;
    float upX = 0;
    float upY = 0;
    long upTime = 0;

    @Override
    public boolean dispatchKeyEvent(KeyEvent key) {
        // A locked screen also swallows hardware keys, including Back.
        if (isLockedTouch) {
            return true;
        } else {
            try {
                return super.dispatchKeyEvent(key);
            } catch (Exception e) {
                return false;
            }
        }
    }
}
