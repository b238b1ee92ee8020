/*
 * Runs a camera capture screen for a device reached over Wi-Fi, with the link set up over
 * Bluetooth, and takes paired RGB and PL photos in one of four modes: a five-part face sequence, a
 * single shot, a comparison shot and a doctor sequence. onCreate deletes leftover temp photos and
 * calls findView. findView wires the views and builds CameraUtils, whose main-looper handler
 * receives open and disconnect messages. It also builds BlueWifiUtils, whose listener opens the
 * video stream once an AP or STA connection succeeds. The shutter runs takePicture on a worker
 * thread; results return on the main looper and go to ActivityShootUpLoad, ActivityDefine or an
 * event-bus post. Shared flags such as isDestory, isReconnect and isAP tie the callbacks together,
 * and the close button, back key and failure paths all end in onBackPressed(int, boolean), which
 * closes the stream, restores Wi-Fi and finishes after a delay.
 */
package prirelin.zhihufu.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.DefineModel;
import prirelin.zhihufu.bean.ShootPhoto;
import prirelin.zhihufu.bean.UserList;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.common.BluetoothDeviceUUID;
import prirelin.zhihufu.common.MtaEventKey;
import prirelin.zhihufu.common.SaleUserIDTooth;
import prirelin.zhihufu.eventbus.BaseEventActivity;
import prirelin.zhihufu.eventbus.BaseEventActivityCompare;
import prirelin.zhihufu.eventbus.BaseEventActivityMain;
import prirelin.zhihufu.http.XFProgressDialog;
import prirelin.zhihufu.http.post.HttpPostEvent;
import prirelin.zhihufu.utils.FileUtils;
import prirelin.zhihufu.utils.KeyBoardUtils;
import prirelin.zhihufu.utils.SPUtils;
import prirelin.zhihufu.utils.ScreenUtils;
import prirelin.zhihufu.utils.StringUtils;
import prirelin.zhihufu.utils.TimeUtils;
import prirelin.zhihufu.utils.glide.GlideUtils;
import prirelin.zhihufu.view.ChooseList;
import prirelin.zhihufu.view.XFHorizontalScrollView;
import prirelin.zhihufu.view.XFScrollViewListener;
import prirelin.zhihufu.view.XFWhiteProgressDialog;
import prirelin.zhihufu.view.XFYearView;
import prirelin.zhihufulib.ovcamera.CameraUtils;
import prirelin.zhihufulib.ovcamera.ZHFFileUtils;
import prirelin.zhihufulib.wifimode.bluetoothwifi.BlueWifiUtils;
import prirelin.zhihufulib.wifimode.bluetoothwifi.onBlueWifiListener;

/**
 * Keeps one selected mode in selectType, with separate photo storage and a separate LED value for
 * each mode. Switching modes through setSelectType therefore brings back that mode's LED choice
 * and leaves the other modes' photos as they were.
 */
public class ActivityShoot extends BaseActivity {
    /**
     * Built near the end of findView. The RGB, PL and shutter listeners return early unless its
     * getOpenSuccess() is true, so they do nothing until the stream has opened.
     */
    CameraUtils cameraUtils;

    ImageView ivShoot;
    TextView tvMiddle, tvRight, tvMiddleType, tvRgb, tvPl, tvMiddlePositon, tvBatterylow,tvSpacerLeft,tvSpacerRight;
    FrameLayout flBottom, flMiddle;
    TextView tvPasswordCommit, tvPasswordAP, tvPasswordName, tvInterrupt, tvAP, tvWifiInterrupt;
    ImageView ivPasswordCancel, ivPasswordConnect, ivInterrupt, ivAP, ivInterruptCancel, ivWifiInterrupt, ivWifiInterruptCancel;
    LinearLayout llPassword, llPasswordError, llPasswordConenct, llAP, llInterrupt, llWifiInterrupt;

    XFHorizontalScrollView xfHorizontalScrollView;
    /**
     * Set by the scroll listener and cleared by each 50 ms settle check; true means the bar moved
     * since the last sample.
     */
    boolean isScroll = false;
    /**
     * A third of the screen width in pixels, set only when the mode bar is shown; it stays 0 when
     * the screen opens in comparison mode.
     */
    int tabWidth;
    /**
     * scrollX seen at the previous settle sample; ACTION_DOWN resets it to -50 before each drag.
     */
    int lastScrollX = 0;
    /**
     * Message code the settle handler looks for; a message carrying any other what is ignored by
     * it.
     */
    int touchEventId = -9983761;

    LinearLayout llGender, llAge;
    ImageView ivResultBack;
    TextView tvGender, tvAge, tvResultCommit;

    XFYearView xfYearView;
    TextView tvOK;
    /**
     * Year strings from TimeUtils.getYears(). selectPosition indexes into this list, and the OK
     * button parses the chosen entry back into selectYear with Integer.valueOf.
     */
    ArrayList<String> years;
    /**
     * Rebuilt on each showPopupYear call; the OK handler dismisses whichever popup is current at
     * that moment.
     */
    PopupWindow popup;
    View popupView;

    FrameLayout flResult;
    LinearLayout llView;

    EditText etPassword;

    /**
     * Changed only through setSelectType, which ignores a call with the current value, so the
     * starting -1 ensures the first call in findView applies its UI.
     */
    int selectType = -1;//1.全拍摄 3.对比拍欲 2.单次拍摄 4.医生模式
    /**
     * Set when a sequence finishes and read by the result panel's commit button: 2 calls
     * shootSingle, 1 calls shootAll, and any other value does nothing.
     */
    int uploadType = -1;//1.全拍摄 3.对比拍欲 2.单次拍摄 4.医生模式


    /**
     * Replaced by a new object at each comparison shot, filled with the two returned paths on
     * success and then posted in a BaseEventActivityCompare.
     */
    ShootPhoto shootPhotoCompare = new ShootPhoto();
    /**
     * Replaced at each single shot and by the result panel's back button, then filled with the two
     * file paths that takePicture returns.
     */
    ShootPhoto shootPhotoSingle = new ShootPhoto();
    /**
     * One entry per face part in shot order, so index 0 holds position 1; the result panel's back
     * button clears it.
     */
    ArrayList<ShootPhoto> shootPhotosAll = new ArrayList<>();
    /**
     * Same order as shootPhotosAll, but for mode 4; after the fifth shot it is serialised with
     * Gson into DefineModel.images.
     */
    ArrayList<ShootPhoto> shootPhotosDoctor = new ArrayList<>();
    /**
     * Current step of the five-shot sequence, always 1 to 5. It picks the file name and prompt,
     * advances only after a successful shot that was not the fifth, and goes back to 1 in the
     * mode-bar setup and from the result panel's back button.
     */
    int shootMiddlePosition = 1;

    /**
     * Set to 1 in findView, changed by initGender or copied from the intent's UserList, and sent
     * as the Gender extra.
     */
    int gender = 0; //1. 男；2.女
    ChooseList chooseList;
    /**
     * names and tags are parallel lists rebuilt by initGender, so index 0 pairs the first label
     * with tag 1 and index 1 the second with tag 2.
     */
    ArrayList<String> names = new ArrayList<>();
    ArrayList<Object> tags = new ArrayList<>();

    /**
     * Year picked in the age wheel, or the UserList Age value when coming from the user index;
     * sent as the Age extra. findView starts it at nowYear minus 25, and the age on screen is
     * nowYear minus this value.
     */
    int selectYear = 1900;
    /**
     * Wheel index for selectYear, computed in findView as selectYear minus 1900, which takes the
     * first years entry to be 1900.
     */
    int selectPosition = 0;

    /**
     * Each mode keeps its own LED value. Only the RGB and PL buttons change it, and only for the
     * selected mode; setSelectType sends the new mode's value to the camera when it differs from
     * cameraUtils.getLed().
     */
    int shootAllLed = 0; //0.RGB 1.PL
    int shootSingleLed = 0;
    int shootCompareLed = 0;
    int shootDoctorLed = 0;

    /**
     * Non-cancelable dialog shown during a shot; a new one is made only when none is showing, so
     * repeated presses do not stack dialogs.
     */
    XFProgressDialog xfProgressDialogShoot;
    /**
     * The one connecting or closing dialog; each connect step replaces it, and every handler
     * checks isShowing before dismissing it.
     */
    XFWhiteProgressDialog xfWhiteProgressDialog;

    /**
     * Set false when a connection succeeds or the stream opens, and true in onCreate and when an
     * automatic reconnect starts. A disconnect while it is false starts one reconnect; a
     * disconnect while it is true shows the interrupt panel instead.
     */
    boolean isReconnect = true;

    /**
     * True after an AP connection succeeds and false after STA; onBackPressed, shootSingle and
     * shootAll call the AP disconnect methods only when it is true.
     */
    boolean isAP = false;
    /**
     * Address passed to openVideo on an automatic reconnect: null after AP success, the reported
     * ip after STA success.
     */
    String wifiIp = "";
    /**
     * Network the phone was on when the screen opened, from getCurrSSID. When StringNotNull
     * accepts it, AP exits call disconnectAPSSIDBack rather than disconnectAPSSID, and the upload
     * extras get isWifiReconnect true.
     */
    String startSSID = "", endSSID = "";

    BlueWifiUtils blueWifiUtils;

    /**
     * Stays false until an AP or STA connection succeeds, and until then the camera handler
     * ignores every message.
     */
    boolean isToOpenCamera=false;
    /**
     * True until the camera handler has processed its first message; a disconnect that arrives
     * first closes the screen with the error text rather than reconnecting.
     */
    boolean isOpenCameraSuccessFirst = true;
    /**
     * Sets the opening transition before super.onCreate and raises ActivityMain.isStopNotify until
     * the stream opens or the screen closes. It deletes leftover temp photos for the single and
     * five-part modes, records the current SSID, and leaves all view and connection setup to
     * findView.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_bottom_out);
        super.onCreate(savedInstanceState);
        ActivityMain.isStopNotify = true;
        setContentView(R.layout.activity_shoot);

        //clear old photos
        FileUtils.delete(ZHFFileUtils.ZHFTemp() + "singlergb");
        FileUtils.delete(ZHFFileUtils.ZHFTemp() + "singlepl");

        FileUtils.delete(ZHFFileUtils.ZHFTemp() + "foreheadrgb");
        FileUtils.delete(ZHFFileUtils.ZHFTemp() + "foreheadpl");

        FileUtils.delete(ZHFFileUtils.ZHFTemp() + "leftfacergb");
        FileUtils.delete(ZHFFileUtils.ZHFTemp() + "leftfacepl");

        FileUtils.delete(ZHFFileUtils.ZHFTemp() + "rightfacergb");
        FileUtils.delete(ZHFFileUtils.ZHFTemp() + "rightfacepl");

        FileUtils.delete(ZHFFileUtils.ZHFTemp() + "nosergb");
        FileUtils.delete(ZHFFileUtils.ZHFTemp() + "nosepl");

        FileUtils.delete(ZHFFileUtils.ZHFTemp() + "chinrgb");
        FileUtils.delete(ZHFFileUtils.ZHFTemp() + "chinpl");

        isReconnect = true;
        isAP = false;
        // Read before any AP connection is made, so it is the network the phone used beforehand,
        // or null when none is joined.
        startSSID = getCurrSSID();

        findView();
    }

    /**
     * Wires the close button, result panel, RGB and PL toggles and the four connection panels
     * first; their listeners use cameraUtils and blueWifiUtils only when clicked, after both are
     * built further down. It then builds CameraUtils and BlueWifiUtils. Only when canUse returns
     * true does it show the connecting dialog, query the Wi-Fi state, arm the shutter and build
     * the mode bar and result fields; otherwise the screen closes at once with the error text.
     */
    private void findView() {
        findViewById(R.id.iv_shoot_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed(0, false);
            }
        });

        // Hidden until onBaseEvent shows it for 3000 ms.
        tvBatterylow= (TextView) findViewById(R.id.tv_shoot_state_batterylow);
        tvBatterylow.setVisibility(View.GONE);

        llView = (LinearLayout) findViewById(R.id.ll_shoot_view);

        flResult = (FrameLayout) findViewById(R.id.fl_shoot_result);
        ivResultBack = (ImageView) findViewById(R.id.iv_shoot_result_close);
        tvResultCommit = (TextView) findViewById(R.id.tv_shoot_result_commit);
        // Discards the finished set so it can be shot again. Modes 1 and 4 delete the five-part
        // temp files, clear both photo lists and restart at position 1 with the R.string.请拍摄额头
        // prompt; mode 2 deletes the single files and replaces shootPhotoSingle. The panel is
        // hidden in every case.
        ivResultBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectType == 1 || selectType == 4) {
                    FileUtils.delete(ZHFFileUtils.ZHFTemp() + "foreheadrgb");
                    FileUtils.delete(ZHFFileUtils.ZHFTemp() + "foreheadpl");

                    FileUtils.delete(ZHFFileUtils.ZHFTemp() + "leftfacergb");
                    FileUtils.delete(ZHFFileUtils.ZHFTemp() + "leftfacepl");

                    FileUtils.delete(ZHFFileUtils.ZHFTemp() + "rightfacergb");
                    FileUtils.delete(ZHFFileUtils.ZHFTemp() + "rightfacepl");

                    FileUtils.delete(ZHFFileUtils.ZHFTemp() + "nosergb");
                    FileUtils.delete(ZHFFileUtils.ZHFTemp() + "nosepl");

                    FileUtils.delete(ZHFFileUtils.ZHFTemp() + "chinrgb");
                    FileUtils.delete(ZHFFileUtils.ZHFTemp() + "chinpl");

                    shootPhotosAll.clear();
                    shootPhotosDoctor.clear();
                    shootMiddlePosition = 1;
                    tvMiddlePositon.setText(shootMiddlePosition + "");
                    tvMiddleType.setText(IdToString(R.string.请拍摄额头));
                } else if (selectType == 2) {
                    FileUtils.delete(ZHFFileUtils.ZHFTemp() + "singlergb");
                    FileUtils.delete(ZHFFileUtils.ZHFTemp() + "singlepl");
                    shootPhotoSingle = new ShootPhoto();
                }
                flResult.setVisibility(View.GONE);
            }
        });
        // Hides the panel before handing off, then uses uploadType, set when the last shot
        // completed, to choose the upload path with the chosen gender and year.
        tvResultCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flResult.setVisibility(View.GONE);
                if (uploadType == 2) {
                    shootSingle();
                } else if (uploadType == 1) {
                    shootAll();
                }
            }
        });
        flResult.setVisibility(View.GONE);


        ivShoot = (ImageView) findViewById(R.id.iv_shoot_shoot);

        flBottom = (FrameLayout) findViewById(R.id.fl_shoot_botoom);
        xfHorizontalScrollView = (XFHorizontalScrollView) findViewById(R.id.xfsc_shoot_botoom);
        tvSpacerLeft= (TextView) findViewById(R.id.tv_shoot_1);
        tvSpacerRight= (TextView) findViewById(R.id.tv_shoot_4);
        tvMiddle = (TextView) findViewById(R.id.tv_shoot_middle);
        tvRight = (TextView) findViewById(R.id.tv_shoot_right);
        tvMiddleType = (TextView) findViewById(R.id.tv_shoot_middle_type);
        flMiddle = (FrameLayout) findViewById(R.id.fl_shoot_middle);
        tvMiddlePositon = (TextView) findViewById(R.id.tv_shoot_middle_position);
        tvRgb = (TextView) findViewById(R.id.tv_shoot_rgb);
        tvPl = (TextView) findViewById(R.id.tv_shoot_pl);

        tvRgb.setSelected(true);
        tvPl.setSelected(false);


        // Switches the current mode's LED to 0 only when it is 1; after setLed, the isLockedTouch
        // flag stays raised for 1200 ms. If the mode already uses 0, or selectType is none of 1 to
        // 4, the flag is lowered at once and nothing else changes.
        tvRgb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cameraUtils.getOpenSuccess())
                    return;

                isLockedTouch = true;
                if (selectType == 1) {
                    if (shootAllLed == 1) {
                        shootAllLed = 0;

                        cameraUtils.setLed(shootAllLed);
                        tvRgb.setSelected(shootAllLed == 0);
                        tvPl.setSelected(shootAllLed == 1);

                        // The 1200 ms delay runs on the main looper, so the flag is lowered on the
                        // same thread that raised it.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLockedTouch = false;
                            }
                        }, 1200);

                        return;
                    }
                } else if (selectType == 2) {
                    if (shootSingleLed == 1) {
                        shootSingleLed = 0;

                        cameraUtils.setLed(shootSingleLed);
                        tvRgb.setSelected(shootSingleLed == 0);
                        tvPl.setSelected(shootSingleLed == 1);

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLockedTouch = false;
                            }
                        }, 1200);


                        return;
                    }
                } else if (selectType == 3) {
                    if (shootCompareLed == 1) {
                        shootCompareLed = 0;

                        cameraUtils.setLed(shootCompareLed);
                        tvRgb.setSelected(shootCompareLed == 0);
                        tvPl.setSelected(shootCompareLed == 1);

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLockedTouch = false;
                            }
                        }, 1200);


                        return;
                    }
                } else if (selectType == 4) {
                    if (shootDoctorLed == 1) {
                        shootDoctorLed = 0;
                        cameraUtils.setLed(shootDoctorLed);
                        tvRgb.setSelected(shootDoctorLed == 0);
                        tvPl.setSelected(shootDoctorLed == 1);

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLockedTouch = false;
                            }
                        }, 1200);

                        return;
                    }
                }

                isLockedTouch = false;
            }
        });
        // Mirror of the RGB button for LED 1. Each real switch also reports the C1 custom event to
        // StatService and to HttpPostEvent with the map c=1, while a press when the mode already
        // uses 1 sends nothing.
        tvPl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cameraUtils.getOpenSuccess())
                    return;

                isLockedTouch = true;
                if (selectType == 1) {
                    if (shootAllLed == 0) {
                        shootAllLed = 1;

                        cameraUtils.setLed(shootAllLed);
                        tvRgb.setSelected(shootAllLed == 0);
                        tvPl.setSelected(shootAllLed == 1);

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLockedTouch = false;
                            }
                        }, 1200);


                        StatService.trackCustomEvent(ActivityShoot.this, "C1");
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("c", "1");
                        HttpPostEvent.setPost(ActivityShoot.this, "C1", hashMap);



                        return;
                    }
                } else if (selectType == 2) {
                    if (shootSingleLed == 0) {
                        shootSingleLed = 1;

                        cameraUtils.setLed(shootSingleLed);
                        tvRgb.setSelected(shootSingleLed == 0);
                        tvPl.setSelected(shootSingleLed == 1);

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLockedTouch = false;
                            }
                        }, 1200);


                        StatService.trackCustomEvent(ActivityShoot.this, "C1");
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("c", "1");
                        HttpPostEvent.setPost(ActivityShoot.this, "C1", hashMap);


                        return;
                    }
                } else if (selectType == 3) {
                    if (shootCompareLed == 0) {
                        shootCompareLed = 1;

                        cameraUtils.setLed(shootCompareLed);
                        tvRgb.setSelected(shootCompareLed == 0);
                        tvPl.setSelected(shootCompareLed == 1);


                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLockedTouch = false;
                            }
                        }, 1200);

                        StatService.trackCustomEvent(ActivityShoot.this, "C1");
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("c", "1");
                        HttpPostEvent.setPost(ActivityShoot.this, "C1", hashMap);

                        return;
                    }
                } else if (selectType == 4) {
                    if (shootDoctorLed == 0) {
                        shootDoctorLed = 1;

                        cameraUtils.setLed(shootDoctorLed);
                        tvRgb.setSelected(shootDoctorLed == 0);
                        tvPl.setSelected(shootDoctorLed == 1);

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLockedTouch = false;
                            }
                        }, 1200);



                        StatService.trackCustomEvent(ActivityShoot.this, "C1");
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("c", "1");
                        HttpPostEvent.setPost(ActivityShoot.this, "C1", hashMap);


                        return;
                    }
                }

                isLockedTouch = false;
            }
        });

        // The STA password panel. onConnectSTA fills it and shows it, the camera open message
        // hides it, and onBackPressed will not close the screen while it is visible.
        llPassword = (LinearLayout) findViewById(R.id.ll_shoot_sta_password);
        llPasswordError = ((LinearLayout) findViewById(R.id.ll_shoot_sta_password_error));
        llPasswordConenct = ((LinearLayout) findViewById(R.id.ll_shoot_sta_password_connect));
        etPassword = (EditText) findViewById(R.id.et_shoot_sta_password);
        tvPasswordName = (TextView) findViewById(R.id.tv_shoot_sta_name);
        tvPasswordCommit = (TextView) findViewById(R.id.tv_shoot_sta_commit);
        tvPasswordAP = (TextView) findViewById(R.id.tv_shoot_sta_ap);
        ivPasswordCancel = (ImageView) findViewById(R.id.iv_shoot_sta_cancle);
        ivPasswordConnect = (ImageView) findViewById(R.id.iv_shoot_sta_password_connect);

        llPassword.setVisibility(View.GONE);
        llPasswordError.setVisibility(View.GONE);

        // Hides the panel before calling onBackPressed, which returns without closing while the
        // panel is shown; type 1 marks a cancel from a panel.
        ivPasswordCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llPassword.setVisibility(View.GONE);
                onBackPressed(1, false);
            }
        });
        // Gives up on STA and requests an AP connection instead. The new connecting dialog's
        // button closes with type 2, a back-key cancel does the same, and the result arrives in
        // onConnectAPState.
        tvPasswordAP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llPassword.setVisibility(View.GONE);

                // AP
                isLockedTouch = false;
                xfWhiteProgressDialog = new XFWhiteProgressDialog(ActivityShoot.this, R.string.连接中);
                xfWhiteProgressDialog.setCancelable(true);
                xfWhiteProgressDialog.setCancel(null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses the connecting dialog first because onBackPressed builds its
                        // own closing dialog only when none is showing.
                        if (xfWhiteProgressDialog != null
                                && xfWhiteProgressDialog.isShowing()) {
                            xfWhiteProgressDialog.setOnDismissListener(null);
                            xfWhiteProgressDialog.dismiss();
                        }
                        onBackPressed(2, false);
                    }
                });
                xfWhiteProgressDialog.show();
                xfWhiteProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onBackPressed(2, false);
                    }
                });

                blueWifiUtils.AP(false);
            }
        });
        // Sends the typed password to connectSTA and starts the spinner row; onConnectSTA later
        // stops the spinner and hides that row, while a success arrives in onConnectSTASuccess.
        tvPasswordCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyBoardUtils.closeKeybord(etPassword, ActivityShoot.this);

                tvPasswordCommit.setEnabled(false);

                llPasswordConenct.setVisibility(View.VISIBLE);

                ivPasswordConnect.clearAnimation();
                Animation rotateAnimation = AnimationUtils.loadAnimation(ActivityShoot.this, R.anim.xf_progressdialog);
                ivPasswordConnect.startAnimation(rotateAnimation);

                blueWifiUtils.connectSTA(etPassword.getText().toString());

                tvPasswordCommit.setEnabled(true);

            }
        });

        // Shown by onConnectAPModel. Connecting from it requests AP(false) behind a new connecting
        // dialog, and cancelling closes with type 1.
        llAP = (LinearLayout) findViewById(R.id.ll_shoot_ap);
        tvAP = (TextView) findViewById(R.id.tv_shoot_ap_connect);
        ivAP = (ImageView) findViewById(R.id.iv_shoot_ap_cancle);
        llAP.setVisibility(View.GONE);
        tvAP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLockedTouch = false;
                llAP.setVisibility(View.GONE);

                xfWhiteProgressDialog = new XFWhiteProgressDialog(ActivityShoot.this, R.string.连接中);
                xfWhiteProgressDialog.setCancelable(true);
                xfWhiteProgressDialog.setCancel(null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (xfWhiteProgressDialog != null
                                && xfWhiteProgressDialog.isShowing()) {
                            xfWhiteProgressDialog.setOnDismissListener(null);
                            xfWhiteProgressDialog.dismiss();
                        }
                        onBackPressed(2, false);

                    }
                });
                xfWhiteProgressDialog.show();
                xfWhiteProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onBackPressed(2, false);
                    }
                });

                blueWifiUtils.AP(false);
            }
        });
        ivAP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llAP.setVisibility(View.GONE);
                onBackPressed(1, false);
            }
        });


        // Shown after an automatic reconnect fails or an AP connection fails. Retrying
        // re-initialises the camera with the doctor flag and requests AP(true); cancelling closes
        // with type 1.
        llInterrupt = (LinearLayout) findViewById(R.id.ll_shoot_connect_interrupt);
        tvInterrupt = (TextView) findViewById(R.id.tv_shoot_connect_interrupt);
        ivInterrupt = (ImageView) findViewById(R.id.iv_shoot_connect_interrupt);
        ivInterruptCancel = (ImageView) findViewById(R.id.iv_shoot_connect_interrupt_cancle);
        GlideUtils.loadReSource(this, ivInterrupt, R.mipmap.shoot_interrupt);
        llInterrupt.setVisibility(View.GONE);
        ivInterruptCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llInterrupt.setVisibility(View.GONE);
                onBackPressed(1, false);
            }
        });
        tvInterrupt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLockedTouch = true;
                cameraUtils.reInit(SaleUserIDTooth.getIsDoctor(getApplicationContext()));
                llInterrupt.setVisibility(View.GONE);
                xfWhiteProgressDialog = new XFWhiteProgressDialog(ActivityShoot.this, R.string.连接中);
                xfWhiteProgressDialog.setCancelable(true);
                xfWhiteProgressDialog.setCancel(null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (xfWhiteProgressDialog != null
                                && xfWhiteProgressDialog.isShowing()) {
                            xfWhiteProgressDialog.setOnDismissListener(null);
                            xfWhiteProgressDialog.dismiss();
                        }
                        onBackPressed(2, false);
                    }
                });
                xfWhiteProgressDialog.show();
                xfWhiteProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onBackPressed(2, false);
                    }
                });


                blueWifiUtils.AP(true);

            }
        });

        // Shown from onConnectSTA after repeated errors. Retrying re-initialises the camera and
        // requests AP(false). While the panel is visible, onConnectSTA and onBackPressed both
        // return early.
        llWifiInterrupt = (LinearLayout) findViewById(R.id.ll_shoot_wifi_interrupt);
        tvWifiInterrupt = (TextView) findViewById(R.id.tv_shoot_wifi_interrupt);
        ivWifiInterrupt = (ImageView) findViewById(R.id.iv_shoot_wifi_interrupt);
        ivWifiInterruptCancel = (ImageView) findViewById(R.id.iv_shoot_wifi_interrupt_cancle);
        GlideUtils.loadReSource(this, ivWifiInterrupt, R.mipmap.shoot_wifi_interrupt);
        llWifiInterrupt.setVisibility(View.GONE);
        ivWifiInterruptCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llWifiInterrupt.setVisibility(View.GONE);
                onBackPressed(1, false);
            }
        });
        tvWifiInterrupt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLockedTouch = true;
                cameraUtils.reInit(SaleUserIDTooth.getIsDoctor(getApplicationContext()));
                llWifiInterrupt.setVisibility(View.GONE);

                xfWhiteProgressDialog = new XFWhiteProgressDialog(ActivityShoot.this, R.string.连接中);
                xfWhiteProgressDialog.setCancelable(true);
                xfWhiteProgressDialog.setCancel(null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (xfWhiteProgressDialog != null
                                && xfWhiteProgressDialog.isShowing()) {
                            xfWhiteProgressDialog.setOnDismissListener(null);
                            xfWhiteProgressDialog.dismiss();
                        }
                        onBackPressed(2, false);
                    }
                });
                xfWhiteProgressDialog.show();
                xfWhiteProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onBackPressed(2, false);
                    }
                });


                blueWifiUtils.AP(false);

            }
        });


        // Built with the doctor flag from SaleUserIDTooth and with llView. Its handler runs on the
        // main looper and gets what 0 on a disconnect and 1 on an open. Once closing has begun, or
        // before any Wi-Fi connection has succeeded, it drops every message.
        cameraUtils = new CameraUtils(this, SaleUserIDTooth.getIsDoctor(getApplicationContext()), llView, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if(isDestory || !isToOpenCamera)
                    return;

                // Three cases. The very first message closes with the error text. A drop after an
                // open starts one reconnect: it re-inits, waits 3500 ms and reopens at wifiIp
                // behind a non-cancelable dialog. A drop during that reconnect closes the video
                // and shows llInterrupt after 2000 ms. Example: open, drop, drop gives a reconnect
                // and then the interrupt panel.
                if (msg.what == 0) {//disconnected, reconnect
                    cameraUtils.setOpenSuccess(false);
                    if (isOpenCameraSuccessFirst) {
                        onBackPressed(2, true);
                    } else if (!isReconnect) {
                        isReconnect = true;
                        cameraUtils.closeVideo();
                        cameraUtils.reInit(SaleUserIDTooth.getIsDoctor(getApplicationContext()));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cameraUtils.openVideo(wifiIp);
                            }
                        }, 3500);

                        if (xfWhiteProgressDialog != null
                                && xfWhiteProgressDialog.isShowing()) {
                            xfWhiteProgressDialog.setOnDismissListener(null);
                            xfWhiteProgressDialog.dismiss();
                        }

                        // Not cancelable, so only the dialog's own button can abort the reconnect,
                        // and that closes with type 2.
                        xfWhiteProgressDialog = new XFWhiteProgressDialog(ActivityShoot.this, R.string.重新连接中);
                        xfWhiteProgressDialog.setCancelable(false);
                        xfWhiteProgressDialog.setCancel(null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (xfWhiteProgressDialog != null
                                        && xfWhiteProgressDialog.isShowing()) {
                                    xfWhiteProgressDialog.setOnDismissListener(null);
                                    xfWhiteProgressDialog.dismiss();
                                }
                                onBackPressed(2, false);
                            }
                        });
                        xfWhiteProgressDialog.show();

                    } else {
                        if (xfWhiteProgressDialog != null
                                && xfWhiteProgressDialog.isShowing()) {
                            xfWhiteProgressDialog.setOnDismissListener(null);
                            xfWhiteProgressDialog.dismiss();
                        }
                        isLockedTouch = true;
                        cameraUtils.closeVideo();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLockedTouch = false;
                                llInterrupt.setVisibility(View.VISIBLE);
                            }
                        }, 2000);

                    }
                } else if (msg.what == 1) {//opened
                    // Lowers ActivityMain.isStopNotify, initialises the video and marks the link
                    // as good, so a later drop may reconnect. The password panel is hidden here
                    // because a successful STA connection ends with this message.
                    ActivityMain.isStopNotify = false;
                    cameraUtils.initVideo();
                    isReconnect = false;
                    if (xfWhiteProgressDialog != null
                            && xfWhiteProgressDialog.isShowing()) {
                        xfWhiteProgressDialog.setOnDismissListener(null);
                        xfWhiteProgressDialog.dismiss();
                    }
                    llPassword.setVisibility(View.GONE);
                    // With a non-zero LED it waits 1000 ms, then sets open success and sends the
                    // same LED value again. Until then the RGB, PL and shutter buttons stay inert,
                    // because getOpenSuccess is still false.
                    if (cameraUtils.getLed() != 0) {
                        isLockedTouch = true;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cameraUtils.setOpenSuccess(true);
                                isLockedTouch = false;
                                cameraUtils.setLed(cameraUtils.getLed());
                            }
                        }, 1000);
                    } else {
                        isLockedTouch = false;
                        cameraUtils.setOpenSuccess(true);
                    }
                }

                // Cleared after every handled message, so only the first one can take the
                // error-close path in the what 0 branch.
                isOpenCameraSuccessFirst = false;
            }
        });


        // The connection mode comes from the ConnnectMethodIsAP preference, which defaults to
        // true; the device address and the service and characteristic identifiers come from
        // BluetoothDeviceUUID.
        BluetoothDeviceUUID bluetoothDeviceUUID = BluetoothDeviceUUID.getBluetoothDeviceUUID(this);
        boolean isAPModel = (boolean) SPUtils.get(getApplicationContext(), "ConnnectMethodIsAP", true);//判断是否为AP通信
        blueWifiUtils = new BlueWifiUtils(ActivityShoot.this, isAPModel, bluetoothDeviceUUID.RealMac,
                bluetoothDeviceUUID.SERVICE, bluetoothDeviceUUID.CHARACTER_WRITE, bluetoothDeviceUUID.CHARACTER_NOTIFY);
        // onConnectAPState, onConnectSTASuccess, onConnectSTA, onConnectAPModel and onConnecAPFail
        // return at once when isDestory is set, and they move to the UI thread with runOnUiThread
        // before touching views.
        boolean canUse = blueWifiUtils.canUse(new onBlueWifiListener() {
            int staPromptCount=0;
            @Override
            public void onConnectAPState(final boolean status) {
                if(isDestory)
                    return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (cameraUtils.getOpenSuccess()) {
                            return;
                        }
                        if (status) {
                            isToOpenCamera=true;
                            cameraUtils.openVideo(null);
                            wifiIp = null;
                            isReconnect = false;
                            isAP = true;

                            StatService.trackCustomEvent(ActivityShoot.this, MtaEventKey.打开了测肤拍照摄像头, "A", "b");
                            HashMap<String, String> hashMap = new HashMap<String, String>();
                            hashMap.put("A", "b");
                            HttpPostEvent.setPost(ActivityShoot.this, MtaEventKey.打开了测肤拍照摄像头, hashMap);

                        } else {
                            if (xfWhiteProgressDialog != null
                                    && xfWhiteProgressDialog.isShowing()) {
                                xfWhiteProgressDialog.setText(IdToString(R.string.打开设备失败));
                            }

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isLockedTouch = false;
                                    if (xfWhiteProgressDialog != null
                                            && xfWhiteProgressDialog.isShowing()) {
                                        xfWhiteProgressDialog.setOnDismissListener(null);
                                        xfWhiteProgressDialog.dismiss();
                                    }
                                    onBackPressed(2, false);
                                }
                            }, 500);

                        }
                    }
                });
            }

            @Override
            public void onConnectSTASuccess(final String ip) {
                if(isDestory)
                    return;

                if (cameraUtils.getOpenSuccess()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        KeyBoardUtils.closeKeybord(etPassword, ActivityShoot.this);
                        isToOpenCamera=true;
                        cameraUtils.openVideo(ip);
                        wifiIp = ip;
                        isReconnect = false;
                        isAP = false;

                        StatService.trackCustomEvent(ActivityShoot.this, MtaEventKey.打开了测肤拍照摄像头, "A", "a");
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("A", "a");
                        HttpPostEvent.setPost(ActivityShoot.this, MtaEventKey.打开了测肤拍照摄像头, hashMap);


                    }
                });
            }

            @Override
            public void onConnectSTA(final String SSID, final String wifiPassword, final boolean isError) {
                if(isDestory)
                    return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (llWifiInterrupt.isShown()) {
                            return;
                        }
                        if (xfWhiteProgressDialog != null
                                && xfWhiteProgressDialog.isShowing()) {
                            xfWhiteProgressDialog.setOnDismissListener(null);
                            xfWhiteProgressDialog.dismiss();
                        }
                        ivPasswordConnect.clearAnimation();
                        llPasswordConenct.setVisibility(View.GONE);
                        isLockedTouch = false;

                        tvPasswordName.setText(SSID);

                        if (StringUtils.StringNotNull(wifiPassword)) {
                            llPasswordError.setVisibility(View.VISIBLE);
                            etPassword.setText(wifiPassword);
                        } else {
                            llPasswordError.setVisibility(View.GONE);
                            etPassword.setText("");
                        }

                        // staPromptCount is checked before it is incremented. So calls 1 and 2 always
                        // show the password panel, and from call 3 on an isError result shows the
                        // wifi-interrupt panel instead.
                        if(isError&&staPromptCount>1){
                            llPassword.setVisibility(View.GONE);
                            llWifiInterrupt.setVisibility(View.VISIBLE);
                        }else {
                            llWifiInterrupt.setVisibility(View.GONE);
                            llPassword.setVisibility(View.VISIBLE);
                        }

                        staPromptCount++;

                    }
                });
            }


            @Override
            public void onConnectAPModel() {
                if(isDestory)
                    return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (xfWhiteProgressDialog != null
                                && xfWhiteProgressDialog.isShowing()) {
                            xfWhiteProgressDialog.setOnDismissListener(null);
                            xfWhiteProgressDialog.dismiss();
                        }

                        isLockedTouch = false;
                        llAP.setVisibility(View.VISIBLE);
                    }
                });

            }

            @Override
            public void onConnecAPFail() {
                if(isDestory)
                    return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isLockedTouch = true;
                        cameraUtils.closeVideo();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (xfWhiteProgressDialog != null
                                        && xfWhiteProgressDialog.isShowing()) {
                                    xfWhiteProgressDialog.setOnDismissListener(null);
                                    xfWhiteProgressDialog.dismiss();
                                }
                                isLockedTouch = false;
                                llInterrupt.setVisibility(View.VISIBLE);
                            }
                        }, 2000);

                    }
                });
            }

            @Override
            public void onBackFinish() {
                if (!cameraUtils.getOpenSuccess()) {
                    if (xfWhiteProgressDialog != null
                            && xfWhiteProgressDialog.isShowing()) {
                        xfWhiteProgressDialog.setText(IdToString(R.string.打开设备失败));
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isLockedTouch = false;
                            if (xfWhiteProgressDialog != null
                                    && xfWhiteProgressDialog.isShowing()) {
                                xfWhiteProgressDialog.setOnDismissListener(null);
                                xfWhiteProgressDialog.dismiss();
                            }
                            onBackPressed(2, true);
                        }
                    }, 500);

                }
            }
        });

        // A back-key cancel of this first dialog closes with type 0, while its button uses type 2.
        if (canUse) {
            isLockedTouch = true;
            xfWhiteProgressDialog = new XFWhiteProgressDialog(ActivityShoot.this, R.string.连接中);
            xfWhiteProgressDialog.setCancelable(true);
            xfWhiteProgressDialog.setCancel(null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (xfWhiteProgressDialog != null
                            && xfWhiteProgressDialog.isShowing()) {
                        xfWhiteProgressDialog.setOnDismissListener(null);
                        xfWhiteProgressDialog.dismiss();
                    }
                    onBackPressed(2, false);
                }
            });
            xfWhiteProgressDialog.show();
            xfWhiteProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed(0, false);
                }
            });

            blueWifiUtils.queryWifiState(false);//query wifi state


            // Each mode follows one pattern: disable the button, raise the flag, show the shooting
            // dialog, and call takePicture on a new thread with a main-looper handler. On what 0
            // it reads two paths from msg.obj, index 0 as RGB and index 1 as PL, then waits 1200
            // ms and re-enables. what 1 is ignored; any other value re-enables at once and shows
            // R.string.拍照失败 as a toast.
            ivShoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!cameraUtils.getOpenSuccess())
                        return;

                    if (selectType == 1) {
                        // take all pics
                        ivShoot.setEnabled(false);
                        isLockedTouch = true;
                        if (xfProgressDialogShoot == null || !xfProgressDialogShoot.isShowing()) {
                            xfProgressDialogShoot = new XFProgressDialog(ActivityShoot.this, R.string.拍摄中请勿移动);
                            xfProgressDialogShoot.setCancelable(false);
                            xfProgressDialogShoot.show();
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String pictureName = "";
                                // Maps positions 1 to 5 to the five part names; because
                                // shootMiddlePosition stays in that range, the empty default name
                                // is not used.
                                switch (shootMiddlePosition) {
                                    case 1:
                                        pictureName = "forehead";
                                        break;
                                    case 2:
                                        pictureName = "leftface";
                                        break;
                                    case 3:
                                        pictureName = "rightface";
                                        break;
                                    case 4:
                                        pictureName = "nose";
                                        break;
                                    case 5:
                                        pictureName = "chin";
                                        break;
                                }
                                // The handler is bound to the main looper, so the result code
                                // below runs on the UI thread although takePicture is called from
                                // the worker thread.
                                cameraUtils.takePicture(pictureName, new Handler(Looper.getMainLooper()) {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        if (msg.what == 0) {
                                            ArrayList<String> images = (ArrayList<String>) msg.obj;
                                            ShootPhoto shootPhoto = new ShootPhoto();
                                            shootPhoto.picRgb = images.get(0);
                                            shootPhoto.picPl = images.get(1);
                                            shootPhotosAll.add(shootPhoto);

                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    isLockedTouch = false;
                                                    ivShoot.setEnabled(true);

                                                    if (xfProgressDialogShoot != null && xfProgressDialogShoot.isShowing()) {
                                                        xfProgressDialogShoot.dismiss();
                                                    }
                                                    // Position 5 means all five parts are in
                                                    // shootPhotosAll. When the screen came from the user
                                                    // index, Sex and Age are copied from the intent's
                                                    // UserList and the upload starts at once; otherwise
                                                    // the result panel asks for gender and age first.
                                                    if (shootMiddlePosition == 5) {
                                                        // 都拍摄完成

                                                        if (getIntent().getBooleanExtra("isFromUserIndex", false)) {
                                                            UserList userList = (UserList) getIntent().getSerializableExtra("serialmodeluser");
                                                            gender = userList.Sex;
                                                            selectYear = userList.Age;

                                                            uploadType = 1;
                                                            shootAll();
                                                        } else {
                                                            uploadType = 1;
                                                            flResult.setVisibility(View.VISIBLE);
                                                        }


                                                    } else {
                                                        String prompt = "";
                                                        // Advances only after a successful shot, so a failed
                                                        // shot repeats the same part with the same prompt.
                                                        shootMiddlePosition++;
                                                        tvMiddlePositon.setText(shootMiddlePosition + "");
                                                        switch (shootMiddlePosition) {
                                                            case 2:
                                                                prompt = IdToString(R.string.请拍摄左脸);
                                                                break;
                                                            case 3:
                                                                prompt = IdToString(R.string.请拍摄右脸);
                                                                break;
                                                            case 4:
                                                                prompt = IdToString(R.string.请拍摄鼻头);
                                                                break;
                                                            case 5:
                                                                prompt = IdToString(R.string.请拍摄下巴);
                                                                break;
                                                        }
                                                        tvMiddleType.setText(prompt);
                                                    }
                                                }
                                            }, 1200);
                                        } else if (msg.what != 1) {
                                            isLockedTouch = false;
                                            ivShoot.setEnabled(true);
                                            if (xfProgressDialogShoot != null && xfProgressDialogShoot.isShowing()) {
                                                xfProgressDialogShoot.dismiss();
                                            }
                                            ToastShow(IdToString(R.string.拍照失败));
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else if (selectType == 4) {
                        // Doctor take all pics
                        ivShoot.setEnabled(false);
                        isLockedTouch = true;
                        if (xfProgressDialogShoot == null || !xfProgressDialogShoot.isShowing()) {
                            xfProgressDialogShoot = new XFProgressDialog(ActivityShoot.this, R.string.拍摄中请勿移动);
                            xfProgressDialogShoot.setCancelable(false);
                            xfProgressDialogShoot.show();
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Each doctor file name starts with the current millisecond clock
                                // value followed by the part name, unlike the fixed names mode 1
                                // uses.
                                String pictureName = System.currentTimeMillis() + "";
                                switch (shootMiddlePosition) {
                                    case 1:
                                        pictureName += "forehead";
                                        break;
                                    case 2:
                                        pictureName += "leftface";
                                        break;
                                    case 3:
                                        pictureName += "rightface";
                                        break;
                                    case 4:
                                        pictureName += "nose";
                                        break;
                                    case 5:
                                        pictureName += "chin";
                                        break;
                                }
                                cameraUtils.takePicture(pictureName, new Handler(Looper.getMainLooper()) {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        if (msg.what == 0) {
                                            ArrayList<String> images = (ArrayList<String>) msg.obj;
                                            ShootPhoto shootPhoto = new ShootPhoto();
                                            shootPhoto.picRgb = images.get(0);
                                            shootPhoto.picPl = images.get(1);
                                            shootPhotosDoctor.add(shootPhoto);

                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    isLockedTouch = false;
                                                    ivShoot.setEnabled(true);

                                                    if (xfProgressDialogShoot != null && xfProgressDialogShoot.isShowing()) {
                                                        xfProgressDialogShoot.dismiss();
                                                    }
                                                    // Builds a DefineModel with Sex and Age 0, SkinType
                                                    // -1, an empty selectData and status 0; images holds
                                                    // the five photo pairs as Gson JSON, and time and
                                                    // update are both set to now. In AP mode with a
                                                    // start SSID, disconnectAPSSIDBack runs first; then
                                                    // event 6 is posted and ActivityDefine opens with
                                                    // the model.
                                                    if (shootMiddlePosition == 5) {
                                                        // 都拍摄完成
                                                        DefineModel defineModel = new DefineModel();
                                                        defineModel.time = System.currentTimeMillis();
                                                        defineModel.Sex = 0;
                                                        defineModel.Age = 0;
                                                        defineModel.SkinType = -1;

                                                        Gson gson = new Gson();
                                                        defineModel.selectData = "";
                                                        defineModel.images = gson.toJson(shootPhotosDoctor);
                                                        defineModel.status = 0;
                                                        defineModel.update = System.currentTimeMillis();

                                                        if (isAP && StringUtils.StringNotNull(startSSID)) {
                                                            blueWifiUtils.disconnectAPSSIDBack();
                                                        }

                                                        new BaseEventActivityMain(null, 6).post();

                                                        ArrayMap<String, Object> intentArrayMap = new ArrayMap<>();
                                                        intentArrayMap.put("serialmodel", defineModel);
                                                        jumpActivity(ActivityDefine.class, intentArrayMap, true);
                                                    } else {
                                                        String prompt = "";
                                                        shootMiddlePosition++;
                                                        tvMiddlePositon.setText(shootMiddlePosition + "");
                                                        switch (shootMiddlePosition) {
                                                            case 2:
                                                                prompt = IdToString(R.string.请拍摄左脸);
                                                                break;
                                                            case 3:
                                                                prompt = IdToString(R.string.请拍摄右脸);
                                                                break;
                                                            case 4:
                                                                prompt = IdToString(R.string.请拍摄鼻头);
                                                                break;
                                                            case 5:
                                                                prompt = IdToString(R.string.请拍摄下巴);
                                                                break;
                                                        }
                                                        tvMiddleType.setText(prompt);
                                                    }
                                                }
                                            }, 1200);
                                        } else if (msg.what != 1) {
                                            isLockedTouch = false;
                                            ivShoot.setEnabled(true);
                                            if (xfProgressDialogShoot != null && xfProgressDialogShoot.isShowing()) {
                                                xfProgressDialogShoot.dismiss();
                                            }
                                            ToastShow(IdToString(R.string.拍照失败));
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else if (selectType == 2) {
                        // take single pic
                        ivShoot.setEnabled(false);
                        isLockedTouch = true;

                        // A new ShootPhoto is made on each press, so a failed shot does not leave
                        // the previous pair in place.
                        shootPhotoSingle = new ShootPhoto();
                        if (xfProgressDialogShoot == null || !xfProgressDialogShoot.isShowing()) {
                            xfProgressDialogShoot = new XFProgressDialog(ActivityShoot.this, R.string.拍摄中请勿移动);
                            xfProgressDialogShoot.setCancelable(false);
                            xfProgressDialogShoot.show();
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                cameraUtils.takePicture("single", new Handler(Looper.getMainLooper()) {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        if (msg.what == 0) {
                                            ArrayList<String> images = (ArrayList<String>) msg.obj;
                                            shootPhotoSingle.picRgb = images.get(0);
                                            shootPhotoSingle.picPl = images.get(1);

                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    isLockedTouch = false;
                                                    ivShoot.setEnabled(true);

                                                    if (xfProgressDialogShoot != null && xfProgressDialogShoot.isShowing()) {
                                                        xfProgressDialogShoot.dismiss();
                                                    }
                                                    // Same hand-off as the five-part sequence: the
                                                    // UserList from the intent skips the result panel
                                                    // and goes straight to shootSingle.
                                                    if (getIntent().getBooleanExtra("isFromUserIndex", false)) {
                                                        UserList userList = (UserList) getIntent().getSerializableExtra("serialmodeluser");
                                                        gender = userList.Sex;
                                                        selectYear = userList.Age;

                                                        uploadType = 2;
                                                        shootSingle();
                                                    } else {
                                                        uploadType = 2;
                                                        flResult.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }, 1200);
                                        } else if (msg.what != 1) {
                                            isLockedTouch = false;
                                            ivShoot.setEnabled(true);
                                            if (xfProgressDialogShoot != null && xfProgressDialogShoot.isShowing()) {
                                                xfProgressDialogShoot.dismiss();
                                            }
                                            ToastShow(IdToString(R.string.拍照失败));
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else if (selectType == 3) {
                        // take compare pic
                        ivShoot.setEnabled(false);
                        isLockedTouch = true;

                        shootPhotoCompare = new ShootPhoto();
                        if (xfProgressDialogShoot == null || !xfProgressDialogShoot.isShowing()) {
                            xfProgressDialogShoot = new XFProgressDialog(ActivityShoot.this, R.string.拍摄中请勿移动);
                            xfProgressDialogShoot.setCancelable(false);
                            xfProgressDialogShoot.show();
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Uses Compare1 when the intent type is 0; any other type,
                                // including the default -1, gives Compare2.
                                cameraUtils.takePicture(getIntent().getIntExtra("type", -1) == 0 ? "Compare1" : "Compare2", new Handler(Looper.getMainLooper()) {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        if (msg.what == 0) {
                                            ArrayList<String> images = (ArrayList<String>) msg.obj;
                                            shootPhotoCompare.picRgb = images.get(0);
                                            shootPhotoCompare.picPl = images.get(1);

                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    isLockedTouch = false;
                                                    ivShoot.setEnabled(true);

                                                    if (xfProgressDialogShoot != null && xfProgressDialogShoot.isShowing()) {
                                                        xfProgressDialogShoot.dismiss();
                                                    }
                                                    // Posts the pair with the intent's type, then closes
                                                    // with type 0, and that close waits a further 4000
                                                    // ms.
                                                    new BaseEventActivityCompare(shootPhotoCompare, getIntent().getIntExtra("type", -1)).post();
                                                    onBackPressed(0, false);
                                                }
                                            }, 1200);
                                        } else if (msg.what != 1) {
                                            isLockedTouch = false;
                                            ivShoot.setEnabled(true);
                                            if (xfProgressDialogShoot != null && xfProgressDialogShoot.isShowing()) {
                                                xfProgressDialogShoot.dismiss();
                                            }
                                            ToastShow(IdToString(R.string.拍照失败));
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });


            // notCompare defaults to true; only an explicit false hides the mode bar and forces
            // mode 3.
            if (getIntent().getBooleanExtra("notCompare", true)) {
                // Each tab is a third of the screen width. tabWidth is also the scrollX that brings
                // the single-shot tab into view.
                tabWidth = ScreenUtils.getWidth(ActivityShoot.this) / 3;

                // All four bar cells are set to one tab width, two spacers and two mode tabs, so
                // the two tabs are exactly tabWidth of scroll apart.
                flBottom.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams tvMiddleParams = (LinearLayout.LayoutParams) tvMiddle.getLayoutParams();
                tvMiddleParams.width = tabWidth;
                tvMiddle.setLayoutParams(tvMiddleParams);
                tvMiddle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelectType(1);
                    }
                });
                shootMiddlePosition = 1;
                tvMiddlePositon.setText(shootMiddlePosition + "");
                tvMiddleType.setText(IdToString(R.string.请拍摄额头));

                LinearLayout.LayoutParams tvRightParams = (LinearLayout.LayoutParams) tvRight.getLayoutParams();
                tvRightParams.width = tabWidth;
                tvRight.setLayoutParams(tvRightParams);
                tvRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelectType(2);
                    }
                });

                LinearLayout.LayoutParams tvSpacerLeftParams = (LinearLayout.LayoutParams) tvSpacerLeft.getLayoutParams();
                tvSpacerLeftParams.width = tabWidth;
                tvSpacerLeft.setLayoutParams(tvSpacerLeftParams);
                LinearLayout.LayoutParams tvSpacerRightParams = (LinearLayout.LayoutParams) tvSpacerRight.getLayoutParams();
                tvSpacerRightParams.width = tabWidth;
                tvSpacerRight.setLayoutParams(tvSpacerRightParams);

                // Doctors get mode 4, and the touch listener consumes every event, so the bar
                // cannot be dragged to another mode.
                if (SaleUserIDTooth.getIsDoctor(getApplicationContext())) {
                    setSelectType(4);
                    xfHorizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                } else {
                    setSelectType(1);
                    xfHorizontalScrollView.setESScrollViewListener(new XFScrollViewListener() {
                        @Override
                        public void onScrollChanged(XFHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
                            isScroll = true;
                        }
                    });
                    // Snaps the mode bar after a drag. On release, a check is posted and repeated
                    // every 50 ms until two samples in a row show the same scrollX with no scroll
                    // event in between. Then a scrollX below half a tab (tabWidth / 2) selects mode 1
                    // and anything else selects mode 2. Example: on a 1080 px wide screen tabWidth
                    // is 360, so releasing at scrollX 200 selects mode 2 and scrolls to 360.
                    xfHorizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                View scroller = (View) msg.obj;
                                if (msg.what == touchEventId) {
                                    if (!isScroll && lastScrollX == scroller.getScrollX()) {
                                        if (lastScrollX < tabWidth / 2) {
                                            if (selectType == 1) {
                                                xfHorizontalScrollView.setScrollX(0);
                                            } else {
                                                setSelectType(1);
                                            }
                                        } else {
                                            if (selectType == 2) {
                                                xfHorizontalScrollView.setScrollX(tabWidth);
                                            } else {
                                                setSelectType(2);
                                            }
                                        }
                                    } else {
                                        lastScrollX = scroller.getScrollX();
                                        isScroll = false;
                                        handler.sendMessageDelayed(handler.obtainMessage(touchEventId,
                                                scroller), 50);
                                    }
                                }
                            }
                        };

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    // No scrollX of zero or more can equal -50, so the first check
                                    // after release never matches, and at least one more 50 ms
                                    // sample is taken.
                                    lastScrollX = -50;
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 50);
                                    break;
                            }

                            // Returns false so the scroll view still handles the drag itself.
                            return false;
                        }
                    });
                }
            } else {
                flBottom.setVisibility(View.GONE);

                setSelectType(3);
            }


            // Gender starts at 1 and the age field at 25 years before now; both feed shootSingle
            // and shootAll unless the intent supplies a UserList.
            llGender = (LinearLayout) findViewById(R.id.ll_shoot_result_gender);
            tvGender = (TextView) findViewById(R.id.tv_shoot_result_gender);
            // 性别-------------------------------------------------------------------------
            gender = 1;
            tvGender.setText(IdToString(R.string.男));
            llGender.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    initGender();
                }
            });


            llAge = (LinearLayout) findViewById(R.id.ll_shoot_result_age);
            tvAge = (TextView) findViewById(R.id.tv_shoot_result_age);
            // age -------------------------------------------------------------------------
            selectYear = TimeUtils.nowYear() - 25;
            // Counts from 1900, matching the base that selectPosition uses elsewhere; the age text
            // then shows nowYear minus selectYear, which is 25 at first.
            selectPosition = selectYear - 1900;
            years = TimeUtils.getYears();
            tvAge.setText((TimeUtils.nowYear() - selectYear) + "");
            llAge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupYear();
                }
            });


        } else {
            // Without a usable link, the shutter and mode bar are never wired; the screen closes
            // with type 2 and the error text.
            isLockedTouch = false;
            if (xfWhiteProgressDialog != null && xfWhiteProgressDialog.isShowing()) {
                xfWhiteProgressDialog.setOnDismissListener(null);
                xfWhiteProgressDialog.dismiss();
            }
            onBackPressed(2, true);
        }
    }

    /**
     * Ignores a call with the current type. Otherwise it clears both tab selections, hides the
     * prompt and counter and shows the shutter. Modes 1 and 4 select the first tab at scroll 0 and
     * show the prompt, mode 2 selects the second tab at scroll tabWidth, and mode 3 selects no
     * tab. When the camera is open and the mode's LED differs from the camera's, it sends that
     * value and holds the flag for 1000 ms.
     */
    private void setSelectType(int type) {
        if (selectType != type) {
            selectType = type;

            tvMiddle.setSelected(false);
            tvMiddleType.setVisibility(View.GONE);
            flMiddle.setVisibility(View.GONE);
            tvRight.setSelected(false);
            ivShoot.setVisibility(View.VISIBLE);

            switch (selectType) {
                case 1:
                    tvMiddle.setSelected(true);
                    xfHorizontalScrollView.setScrollX(0);
                    tvMiddleType.setVisibility(View.VISIBLE);
                    flMiddle.setVisibility(View.VISIBLE);

                    if (cameraUtils.getOpenSuccess() && shootAllLed != cameraUtils.getLed()) {
                        isLockedTouch = true;
                        cameraUtils.setLed(shootAllLed);
                        tvRgb.setSelected(shootAllLed == 0);
                        tvPl.setSelected(shootAllLed == 1);

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLockedTouch = false;
                            }
                        }, 1000);
                    }
                    break;
                case 2:
                    tvRight.setSelected(true);
                    xfHorizontalScrollView.setScrollX(tabWidth);

                    if (cameraUtils.getOpenSuccess() && shootSingleLed != cameraUtils.getLed()) {
                        isLockedTouch = true;
                        cameraUtils.setLed(shootSingleLed);
                        tvRgb.setSelected(shootSingleLed == 0);
                        tvPl.setSelected(shootSingleLed == 1);

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLockedTouch = false;
                            }
                        }, 1000);
                    }
                    break;
                case 3:
                    if (cameraUtils.getOpenSuccess() && shootCompareLed != cameraUtils.getLed()) {
                        isLockedTouch = true;
                        cameraUtils.setLed(shootCompareLed);
                        tvRgb.setSelected(shootCompareLed == 0);
                        tvPl.setSelected(shootCompareLed == 1);

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLockedTouch = false;
                            }
                        }, 1000);
                    }
                    break;
                case 4:
                    tvMiddle.setSelected(true);
                    xfHorizontalScrollView.setScrollX(0);
                    tvMiddleType.setVisibility(View.VISIBLE);
                    flMiddle.setVisibility(View.VISIBLE);
                    // Hides the second tab in doctor mode, and an invisible view receives no
                    // clicks, so mode 2 cannot be chosen there.
                    tvRight.setVisibility(View.INVISIBLE);

                    if (cameraUtils.getOpenSuccess() && shootDoctorLed != cameraUtils.getLed()) {
                        isLockedTouch = true;
                        cameraUtils.setLed(shootDoctorLed);
                        tvRgb.setSelected(shootDoctorLed == 0);
                        tvPl.setSelected(shootDoctorLed == 1);

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLockedTouch = false;
                            }
                        }, 1000);
                    }
                    break;
            }
        }
    }

    //选择性别
    private void initGender() {
        // Rebuilds the two options with tags 1 and 2 on each call and opens a new ChooseList. A
        // click closes the list, then reads the clicked view's tag as an int to set gender and its
        // label; any other tag leaves both unchanged.
        names.clear();
        tags.clear();
        names.add(IdToString(R.string.男));
        tags.add(1);
        names.add(IdToString(R.string.女));
        tags.add(2);

        chooseList = new ChooseList(ActivityShoot.this);
        chooseList.addButton(names, tags, true);
        chooseList.show();

        chooseList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseList.close();
                switch ((int) v.getTag()) {
                    case 1:
                        gender = 1;
                        tvGender.setText(IdToString(R.string.男));
                        break;
                    case 2:
                        gender = 2;
                        tvGender.setText(IdToString(R.string.女));
                        break;
                }
            }
        });
    }

    //选择年龄
    void showPopupYear() {
        // Builds a new full-screen, focusable popup on each call, with the year wheel set to
        // selectPosition and an offset of 2. Any exception while building or showing it is caught
        // and ignored, so no popup appears in that case.
        try {
            //---initView---
            popupView = getLayoutInflater().inflate(R.layout.popupwindow_user_year, null);
            //---initPopWindow---
            popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
            // A background drawable is set together with outside touch, which older platform
            // releases need before a tap outside dismisses the popup.
            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);

            xfYearView = (XFYearView) popupView.findViewById(R.id.xfyv_p_user_view);
            tvOK = (TextView) popupView.findViewById(R.id.tv_p_user_view);
            //---listener---
            tvOK.setEnabled(true);
            tvOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled at the first tap, so a second tap during the 100 ms dismiss delay
                    // does nothing.
                    tvOK.setEnabled(false);

                    selectPosition = xfYearView.getSeletedIndex();
                    // The selected string is parsed back into a year. For example, index 0 gives
                    // the first list entry, and the age shown is nowYear minus that year.
                    selectYear = Integer.valueOf(years.get(selectPosition));
                    tvAge.setText((TimeUtils.nowYear() - selectYear) + "");

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (popup != null && popup.isShowing()) {
                                popup.dismiss();
                            }
                        }
                    }, 100);

                }
            });
            xfYearView.setOffset(2);
            xfYearView.setItems(years);
            xfYearView.setSeletion(selectPosition);
            // The wheel disables itself while it scrolls and enables itself again when an item is
            // selected.
            xfYearView.setOnWheelViewListener(new XFYearView.OnWheelViewListener() {
                @Override
                public void onSelected(int selectedIndex, String item) {
                    xfYearView.setEnabled(true);
                }

                @Override
                public void onScroll(boolean isScroll) {
                    super.onScroll(isScroll);
                    xfYearView.setEnabled(false);
                }
            });
            //---showPopWindow---
            popup.showAtLocation(tvOK, Gravity.CENTER, 0, 0);
        } catch (IllegalArgumentException e) {

        } catch (RuntimeException e) {

        } catch (Exception e) {
        }
    }


    //upLoad pic
    private void shootSingle() {
        // Collects type 2, Gender, Age as the chosen year, the single photo pair and, when
        // flagged, the user-index extras, plus isWifiReconnect, true only for AP with a start
        // SSID. In AP mode it calls disconnectAPSSID, keeps the flag raised for 1000 ms, then
        // posts event 6 and opens ActivityShootUpLoad; otherwise it does both at once.
        ArrayMap<String, Object> intentArrayMap = new ArrayMap<>();
        intentArrayMap.put("type", 2);
        intentArrayMap.put("Gender", gender);
        intentArrayMap.put("Age", selectYear);
        intentArrayMap.put("serialmodel", shootPhotoSingle);
        if (getIntent().getBooleanExtra("isFromUserIndex", false)) {
            intentArrayMap.put("serialmodeluser", getIntent().getSerializableExtra("serialmodeluser"));
            intentArrayMap.put("isFromUserIndex", getIntent().getBooleanExtra("isFromUserIndex", false));
        }
        intentArrayMap.put("isWifiReconnect", (isAP && StringUtils.StringNotNull(startSSID)));

        if (isAP) {
            isLockedTouch = true;
            blueWifiUtils.disconnectAPSSID();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    isLockedTouch = false;
                    new BaseEventActivityMain(null, 6).post();
                    jumpActivity(ActivityShootUpLoad.class, intentArrayMap, true);
                }
            }, 1000);
        } else {
            new BaseEventActivityMain(null, 6).post();
            jumpActivity(ActivityShootUpLoad.class, intentArrayMap, true);
        }
    }

    /**
     * Same hand-off as shootSingle, but with type 1 and the five-entry shootPhotosAll list as
     * serialmodel.
     */
    private void shootAll() {
        ArrayMap<String, Object> intentArrayMap = new ArrayMap<>();
        intentArrayMap.put("type", 1);
        intentArrayMap.put("Gender", gender);
        intentArrayMap.put("Age", selectYear);
        intentArrayMap.put("serialmodel", shootPhotosAll);
        if (getIntent().getBooleanExtra("isFromUserIndex", false)) {
            intentArrayMap.put("serialmodeluser", getIntent().getSerializableExtra("serialmodeluser"));
            intentArrayMap.put("isFromUserIndex", getIntent().getBooleanExtra("isFromUserIndex", false));
        }
        intentArrayMap.put("isWifiReconnect", (isAP && StringUtils.StringNotNull(startSSID)));

        if (isAP) {
            isLockedTouch = true;
            blueWifiUtils.disconnectAPSSID();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    isLockedTouch = false;
                    new BaseEventActivityMain(null, 6).post();
                    jumpActivity(ActivityShootUpLoad.class, intentArrayMap, true);
                }
            }, 1000);
        } else {
            new BaseEventActivityMain(null, 6).post();
            jumpActivity(ActivityShootUpLoad.class, intentArrayMap, true);
        }
    }

    /**
     * Type carried by the last -100 event; it stays -1 until one arrives, which keeps the battery
     * warning off.
     */
    int connectType=-1;
    /**
     * Never reset once true, so the low-battery label appears at most once while this screen
     * exists.
     */
    boolean isBatteryLowShown=false;
    /**
     * Delivered on the main thread after the superclass call. Integer data -100 stores the event
     * type in connectType. Data 10 shows the low-battery label for 3000 ms, but only when the
     * camera is open, connectType is 1, the event type is 2 and the label has not been shown yet.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBaseEvent(BaseEventActivity event) {
        super.onBaseEvent(event);
        if(event.getEventData() instanceof Integer) {
            if (-100==(int) event.getEventData()){
                connectType = event.getType();
            }else if (10==(int) event.getEventData()){
                final int BatteryType = event.getType();
                if(cameraUtils.getOpenSuccess()&&connectType==1&&BatteryType==2&&!isBatteryLowShown){
                    isBatteryLowShown=true;
                    tvBatterylow.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvBatterylow.setVisibility(View.GONE);
                        }
                    },3000);
                }

            }


        }
    }


    /**
     * Keeps the screen on only while in the foreground; onPause clears the same flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Lowers ActivityMain.isStopNotify, closes the stream and releases BlueWifiUtils, whichever
     * path ended the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        ActivityMain.isStopNotify = false;
        cameraUtils.closeVideo();
        blueWifiUtils.onDestroy();
    }

    /**
     * Set once, by onBackPressed(int, boolean), and never cleared; after that the camera handler
     * and most link callbacks return early.
     */
    boolean isDestory=false;
    /**
     * Does not close while any of the five panels is visible (Wi-Fi interrupt, password, result,
     * AP or interrupt), so their own buttons hide them first. Otherwise it closes the video and
     * shows a closing dialog, 发生错误关闭中 when isError and 关闭中 otherwise. After 4000 ms it restores
     * Wi-Fi in AP mode, posts event 4, 5 or 6 for type 1, 2 or any other value, and finishes with
     * the slide_back animations.
     */
    public void onBackPressed(final int type, boolean isError) {
        // Closing has begun already; its delayed close is not scheduled twice.
        if (isDestory)
            return;
        if (llWifiInterrupt != null && llWifiInterrupt.isShown())
            return;
        if (llPassword != null && llPassword.isShown())
            return;

        if (flResult != null && flResult.isShown()) {
            return;
        }
        if (llAP != null && llAP.isShown()) {
            return;
        }
        if (llInterrupt != null && llInterrupt.isShown()) {
            return;
        }
        isDestory=true;
        cameraUtils.closeVideo();
        ActivityMain.isStopNotify = false;

        isLockedTouch = true;
        if (xfProgressDialogShoot != null && xfProgressDialogShoot.isShowing()) {
            xfProgressDialogShoot.dismiss();
        }

        // An already showing dialog, such as one carrying the failure text, is kept rather than
        // replaced.
        if (xfWhiteProgressDialog == null || !xfWhiteProgressDialog.isShowing()) {
            xfWhiteProgressDialog = new XFWhiteProgressDialog(ActivityShoot.this, isError ? R.string.发生错误关闭中 : R.string.关闭中);
            xfWhiteProgressDialog.setCancelable(false);
            xfWhiteProgressDialog.show();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (xfWhiteProgressDialog != null
                        && xfWhiteProgressDialog.isShowing()) {
                    xfWhiteProgressDialog.setOnDismissListener(null);
                    xfWhiteProgressDialog.dismiss();
                }
                // With a start SSID the AP link is left through disconnectAPSSIDBack, otherwise
                // through disconnectAPSSID; after an STA connection neither is called.
                if (isAP) {
                    if (StringUtils.StringNotNull(startSSID)) {
                        blueWifiUtils.disconnectAPSSIDBack();
                    } else {
                        blueWifiUtils.disconnectAPSSID();
                    }
                }
                if (type == 1) {
                    new BaseEventActivityMain(null, 4).post();
                } else if (type == 2) {
                    new BaseEventActivityMain(null, 5).post();
                } else {
                    new BaseEventActivityMain(null, 6).post();
                }
                finish();
                overridePendingTransition(R.anim.slide_back_bottom_in, R.anim.slide_back_bottom_out);
            }
        }, 4000);

    }

    /**
     * The system back key closes with type 0 and no error, subject to the same panel checks.
     */
    @Override
    public void onBackPressed() {
        onBackPressed(0, false);
    }

    /**
     * Returns null when there is no connection info, when the network id is negative because no
     * network is joined, or for the platform's <unknown ssid> value. Otherwise it strips the
     * double quotes that WifiInfo puts around an SSID.
     */
    private String getCurrSSID() {
        String ssid = null;
        WifiManager mWifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // 获取当前正在使用的wifi连接
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info == null) {
            return null;
        }
        ssid = info.getSSID();

        int networkId = info.getNetworkId();
        if (networkId < 0) {
            return null;
        }

        if (ssid != null && ssid.equals("<unknown ssid>")) {
            ssid = null;
        }
        if (ssid != null) {
            ssid = ssid.replace("\"", "");
        }

        return ssid;
    }
}
