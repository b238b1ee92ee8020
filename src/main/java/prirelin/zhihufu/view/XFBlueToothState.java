/*
 * A compound view that shows one device Bluetooth state at a time, plus battery hints.
 * setBlueToothConnectType picks which of four controls is visible and stores the state in type,
 * and setBlueToothBatteryType reads that type. Each control's tap leads elsewhere: to the bind
 * screen, to the test flow, or to turning Bluetooth on and posting a BaseEventActivityMain event.
 * The host context must be a BaseActivity, since the taps cast it to one.
 */
package prirelin.zhihufu.view;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.stat.StatService;

import java.util.HashMap;

import prirelin.zhihufu.R;
import prirelin.zhihufu.activity.ActivityBlueToothBind;
import prirelin.zhihufu.activity.ActivityShoot;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.common.MtaEventKey;
import prirelin.zhihufu.eventbus.BaseEventActivityMain;
import prirelin.zhihufu.http.post.HttpPostEvent;
import prirelin.zhihufulib.bluetooth.ZHFBlueToothUtils;

public class XFBlueToothState extends FrameLayout {


    Context context;
    TextView tvUnbind;
    TextView tvConnectFail;
    TextView tvTest;

    LinearLayout llConnect;
    ImageView ivConnect;

    LinearLayout llCharging;
    ImageView ivCharging;

    TextView tvButteryLow;

    /**
     * Optional override for the test control; when it is null, the built-in test flow runs.
     */
    View.OnClickListener onClickListener;

    public XFBlueToothState(@NonNull Context context) {
        super(context);
        init(context);
    }

    public XFBlueToothState(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XFBlueToothState(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors call this method; the layout is inflated into this FrameLayout
     * itself.
     */
    private void init(Context mcontext) {
        this.context = mcontext;
        LayoutInflater.from(context).inflate(R.layout.widget_bluetooth_state, this, true);
        tvUnbind = (TextView) findViewById(R.id.tv_w_bluetooth_state_unbind);
        tvUnbind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ActivityBlueToothBind with notFromLogin set to true. The cast throws if
                // the context is not a BaseActivity.
                ArrayMap<String, Object> arrayMap = new ArrayMap<>();
                arrayMap.put("notFromLogin", true);
                ((BaseActivity) context).jumpActivity(ActivityBlueToothBind.class, arrayMap);
            }
        });

        tvTest = (TextView) findViewById(R.id.tv_w_bluetooth_state_test);
        tvTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener from setOnXFBlueToothStateClickListener fully replaces the default:
                // no event is logged and no screen opens.
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                } else {
                    // The default path records the event key with the Tencent stats service and
                    // through HttpPostEvent, then opens ActivityShoot with no extras.
                    StatService.trackCustomEvent(context, MtaEventKey.点击开始检测按钮, "A", "b");
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("A", "b");
                    HttpPostEvent.setPost(context, MtaEventKey.点击开始检测按钮, hashMap);

                    ArrayMap<String, Object> arrayMap = new ArrayMap<>();
                    ((BaseActivity) context).jumpActivity(ActivityShoot.class, arrayMap);
                }
            }
        });
        tvConnectFail = (TextView) findViewById(R.id.tv_w_bluetooth_state_connect_fail);
        tvConnectFail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If Bluetooth is off, the view switches to state 2, then freezes state changes
                // and locks the activity's touch for 3000 ms while Bluetooth is turned on. After
                // that it posts the event and releases both locks. If Bluetooth is already on, it
                // posts the event at once.
                if (!ZHFBlueToothUtils.isBluetoothOpened()) {
                    ((BaseActivity) context).isLockedTouch = true;
                    // This call must come before isGetState is set, because the lock makes
                    // setBlueToothConnectType ignore every call.
                    setBlueToothConnectType(2);
                    isGetState = true;
                    ZHFBlueToothUtils.openBluetooth();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new BaseEventActivityMain(null, 0).post();
                            isGetState = false;
                            ((BaseActivity) context).isLockedTouch = false;
                        }
                    }, 3000);
                } else {
                    new BaseEventActivityMain(null, 0).post();
                }
            }
        });

        llConnect = (LinearLayout) findViewById(R.id.ll_w_bluetooth_state_connect);
        ivConnect = (ImageView) findViewById(R.id.iv_w_bluetooth_state_connect);

        tvButteryLow = (TextView) findViewById(R.id.tv_w_bluetooth_state_buttery_low);

        llCharging = (LinearLayout) findViewById(R.id.ll_w_bluetooth_state_charging);
        ivCharging = (ImageView) findViewById(R.id.iv_w_bluetooth_state_charging);

        // The battery views start hidden; setBlueToothBatteryType shows them.
        tvButteryLow.setVisibility(View.GONE);
        llCharging.setVisibility(View.GONE);
    }

    public void setOnXFBlueToothStateClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * While true, setBlueToothConnectType ignores all calls, so outside updates cannot replace the
     * spinner during the 3000 ms wait.
     */
    boolean isGetState = false;

    /**
     * Hides all four controls, then shows the one for type: 0 the unbind text, 1 the test text, 2
     * the spinning connect row, 3 the connect-fail text. Any other value leaves all four hidden.
     * Passing the current type again is a no-op, so the spinner is not restarted on each update.
     */
    public void setBlueToothConnectType(int type) {
        if (!isGetState && this.type != type) {

            this.type = type;

            tvUnbind.setVisibility(View.GONE);
            tvTest.setVisibility(View.GONE);
            tvConnectFail.setVisibility(View.GONE);
            llConnect.setVisibility(View.GONE);

            switch (type) {
                case 0:
                    tvUnbind.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    tvTest.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    llConnect.setVisibility(View.VISIBLE);

                    // Any running rotation is cleared before a fresh one starts.
                    ivConnect.clearAnimation();
                    Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.xf_progressdialog);
                    ivConnect.startAnimation(operatingAnim);
                    break;
                case 3:
                    tvConnectFail.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * -1 matches no case, so the first call with any type redraws the view.
     */
    int type = -1;

    /**
     * Returns the last applied type, or -1 before any call has been applied.
     */
    public int getType() {
        return type;
    }

    /**
     * Visibility depends on type at the moment of the call; e.g. BatteryType 2 while type is 3
     * hides both views.
     */
    public void setBlueToothBatteryType(int BatteryType, int BatteryNum) {
        // Battery type 1 is charging and 2 is low; both show only in the connected (test) state.
        tvButteryLow.setVisibility(type == 1 && BatteryType == 2 ? View.VISIBLE : View.GONE);
        llCharging.setVisibility(type == 1 && BatteryType == 1 ? View.VISIBLE : View.GONE);
    }
}
