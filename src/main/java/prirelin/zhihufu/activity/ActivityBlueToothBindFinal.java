/*
 * Runs the last step of pairing a Bluetooth device: it loops a guide video, subscribes to the
 * device's notify characteristic, then writes a fixed 20-byte command to the write characteristic
 * every 2 seconds until a reply or a failure. The device details come from the "serialmodel"
 * Intent extra and address every Bluetooth call. A notification whose second byte matches the
 * expected value stops the retries and calls Bind(), which registers the device with the server
 * and stores its name and MAC locally. The shared isSend flag ends the retry loop, and onDestroy
 * cancels pending retries and drops the notification subscription.
 */
package prirelin.zhihufu.activity;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import java.util.UUID;

import prirelin.zhihufu.R;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.common.BaseActivityManager;
import prirelin.zhihufu.common.BluetoothDeviceUUID;
import prirelin.zhihufu.common.HttpAddress;
import prirelin.zhihufu.eventbus.BaseEventActivityBlueToothBind;
import prirelin.zhihufu.eventbus.BaseEventActivityMain;
import prirelin.zhihufu.http.HttpUtils;
import prirelin.zhihufu.http.XFProgressDialog;
import prirelin.zhihufu.http.bean.ESHandler;
import prirelin.zhihufu.http.bean.HttpResult;
import prirelin.zhihufu.utils.ScreenUtils;
import prirelin.zhihufulib.bluetooth.ZHFBlueToothUtils;

public class ActivityBlueToothBindFinal extends BaseActivity {
    /**
     * Replaced in onCreate by the deserialized Intent extra; its RealMac, SERVICE and
     * characteristic UUIDs address every write and subscription, and Bind() splits its Name.
     */
    BluetoothDeviceUUID bluetoothDeviceUUID = new BluetoothDeviceUUID();
    TextView textView;
    private VideoView videoView;//视频播放
    private Uri uri;
    /**
     * Set once the player reports an error; after that onResume and onPause leave the video alone.
     */
    private boolean isError = false;
    /**
     * True until the first onResume, so the resume that follows onCreate does not restart a video
     * that findView has already started.
     */
    private boolean isFirst = true;
    XFProgressDialog xfProgressDialog;
    /**
     * Main-looper handler that carries the send retries, so onDestroy can cancel all of them with
     * one call.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Becomes true on a write or notify failure or on the expected notification; a pending retry
     * that sees it sends nothing more.
     */
    boolean isSend = false;
    /**
     * Count of retry ticks run so far; sendBind uses it to cap the number of sends.
     */
    int time = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_bind_final);
        //解析Intent
        bluetoothDeviceUUID = (BluetoothDeviceUUID) getIntent().getSerializableExtra("serialmodel");
        TitleBarText(IdToString(R.string.绑定));
        TitleBarBack(-1);
        findView();
    }

    private void findView() {
        //点击设备顶部按钮完成绑定
        textView = (TextView) findViewById(R.id.tv_bluetooth_bind_final);
        String s = IdToString(R.string.点击);
        SpannableString sp = new SpannableString(s + IdToString(R.string.设备顶部按钮完成绑定));
        // Only the first s.length() characters, the prefix string, are drawn black; the rest keeps
        // the TextView's own color.
        sp.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        textView.setText(sp);

        //视频播放界面
        videoView = (VideoView) findViewById(R.id.vv_bluetooth_bind_final);
        // 屏幕缩放
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoView.getLayoutParams();
        // Width and height both use screen width minus 60dp, so the player is square; e.g. a
        // 1080px screen where 60dp is 180px gives a 900 by 900 player.
        layoutParams.height = ScreenUtils.getWidth(this) - ScreenUtils.dip2px(this, 60);
        layoutParams.width = ScreenUtils.getWidth(this) - ScreenUtils.dip2px(this, 60);
        videoView.setLayoutParams(layoutParams);

        // The raw resource id is appended to the package's android.resource URI, so the video
        // plays from inside the APK.
        uri = Uri.parse("android.resource://prirelin.zhihufu/" + R.raw.bind_video);
        videoView.setVideoURI(uri);// 设置视频路径
        isError = false;
        videoView.getHolder().setKeepScreenOn(true);// 设置屏幕常亮
        videoView.start(); //开始播放视频
        // 消除黑色背景
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                videoView.setBackgroundColor(getResources().getColor(R.color.c_transparent));
            }
        }, 150);

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and does not go on to the completion callback.
                isError = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                return true;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {// 设置播放完成后的操作
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 先释放surfaceview
                mp.setDisplay(null);
                // The player is reset and the same URI is reloaded and started, so the guide video
                // loops for as long as the screen stays open.
                mp.reset();
                mp.setDisplay(videoView.getHolder());

                uri = Uri.parse("android.resource://prirelin.zhihufu/" + R.raw.bind_video);
                videoView.setVideoURI(uri);// 设置视频路径
                videoView.requestFocus();
                videoView.start(); //开始播放视频
            }
        });
        /**
         * 设置蓝牙
         */
        notifyBind();
        sendBind();
    }

    private void sendBind() {
        // Fixed 20-byte command: bytes 0 to 6 are set here and the remaining bytes stay zero.
        byte[] sendBind = new byte[20];
        sendBind[0] = (byte) 171;
        sendBind[1] = 1;
        sendBind[2] = 1;
        sendBind[3] = 1;
        sendBind[4] = 1;
        sendBind[5] = 0;
        sendBind[6] = 1;
        ZHFBlueToothUtils.writeBlueTooth(bluetoothDeviceUUID.RealMac, bluetoothDeviceUUID.SERVICE,
                bluetoothDeviceUUID.CHARACTER_WRITE, sendBind, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        // Callbacks that arrive once the screen is finishing are ignored, so a
                        // late failure does not go back a second time.
                        if (!ActivityBlueToothBindFinal.this.isFinishing()) {
                            // Only a nonzero code counts as a failure; it stops the retries,
                            // leaves the screen and shows the bind-failed toast.
                            if (code != 0) {
                                isSend = true;
                                onBackPressed();
                                ToastShow(R.string.绑定失败);
                            }
                        }
                    }
                });
        // time is tested before the delayed tick increments it, so sends happen at time 0 through
        // 5: at most 6 writes, 2 seconds apart, about 10 seconds in all.
        if (time < 5) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    time++;
                    if (!isSend) {
                        sendBind();
                    }
                }
            }, 2000);
        }
    }

    private void notifyBind() {
        ZHFBlueToothUtils.notifyBlueTooth(bluetoothDeviceUUID.RealMac, bluetoothDeviceUUID.SERVICE,
                bluetoothDeviceUUID.CHARACTER_NOTIFY, new BleNotifyResponse() {
                    @Override
                    public void onNotify(UUID service, UUID character, byte[] value) {
                        if (!ActivityBlueToothBindFinal.this.isFinishing()) {
                            // Only the second byte of the notification is checked, so value must
                            // hold at least two bytes.
                            if (value[1] == -127) {
                                // Stops the retry loop before the server request begins.
                                isSend = true;
                                Bind();
                            }
                        }
                    }

                    @Override
                    public void onResponse(int code) {
                        // A nonzero code means the subscription failed; no reply can arrive, so
                        // the screen closes with the bind-failed toast.
                        if (code != 0) {
                            isSend = true;
                            onBackPressed();
                            ToastShow(R.string.绑定失败);
                        }
                    }
                });
    }

    private void Bind() {
        // Runs only when no progress dialog is showing, so matching notifications that repeat
        // during the request do not start a second request.
        if (xfProgressDialog == null || !xfProgressDialog.isShowing()) {
            xfProgressDialog = new XFProgressDialog(this);
            xfProgressDialog.setText(IdToString(R.string.绑定中));
            xfProgressDialog.setCancelable(false);
            xfProgressDialog.show();


            ArrayMap<String, Object> arrayMap = new ArrayMap<>();
            // Name holds two parts joined by "!@": part 0 is the display name and part 1 the MAC
            // sent to the server; without the separator, index 1 is out of range.
            arrayMap.put("Mac", bluetoothDeviceUUID.Name.split("!@")[1]);
            arrayMap.put("Name", bluetoothDeviceUUID.Name.split("!@")[0]);
            new HttpUtils<>(this, HttpAddress.A_绑定设备, arrayMap, Object.class,
                    new ESHandler<Object>() {
                        @Override
                        public void handleMessage(HttpResult<Object> result) {
                            super.handleMessage(result);
                            if (result.Success) {
                                // On success the earlier bind screen is closed, the stored device
                                // record is replaced with this name and MAC, and the Bluetooth
                                // connection to RealMac is released.
                                BaseActivityManager.KillActivity(ActivityBlueToothBind.class);
                                BluetoothDeviceUUID.clearBluetoothDeviceUUID(getApplicationContext());
                                BluetoothDeviceUUID.setBluetoothDeviceUUIDName(getApplicationContext(), bluetoothDeviceUUID.Name.split("!@")[0]);
                                BluetoothDeviceUUID.setBluetoothDeviceUUIDUnRealMac(getApplicationContext(), bluetoothDeviceUUID.Name.split("!@")[1]);
                                ZHFBlueToothUtils.destroyBlueTooth(bluetoothDeviceUUID.RealMac);
                                // The 2.5-second delay keeps the progress dialog up before
                                // leaving; with "notFromLogin" true the main screen gets an event
                                // of type 3 and this screen goes back, otherwise ActivityMain is
                                // opened.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (xfProgressDialog != null && xfProgressDialog.isShowing()) {
                                            xfProgressDialog.dismiss();
                                        }
                                        if (getIntent().getBooleanExtra("notFromLogin", false)) {
                                            new BaseEventActivityMain(null, 3).post();
                                            onBackPressed();
                                        } else {
                                            jumpActivity(ActivityMain.class, null, true);
                                        }
                                    }
                                }, 2500);
                            } else {
                                // On a server failure the server's message is shown and the screen
                                // goes back.
                                if (xfProgressDialog != null && xfProgressDialog.isShowing()) {
                                    xfProgressDialog.dismiss();
                                }
                                ToastShow(result.Message);
                                onBackPressed();
                            }
                        }
                    }, xfProgressDialog).Start();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Restarts playback only after a real pause: not on the first resume and not after a
        // player error.
        if (videoView != null && !videoView.isPlaying() && !isFirst && !isError)
            videoView.start();
        isFirst = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying() && !isError)
            videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null && videoView.isPlaying()) {
            videoView.destroyDrawingCache();
            videoView = null;
        }
        // Cancels pending send retries so that no write runs after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        // The bind notification's listener holds this screen; it goes with it.
        ZHFBlueToothUtils.unNotifyBlueTooth(bluetoothDeviceUUID.RealMac, bluetoothDeviceUUID.SERVICE,
                bluetoothDeviceUUID.CHARACTER_NOTIFY, new BleUnnotifyResponse() {
                    @Override
                    public void onResponse(int code) {
                    }
                });

    }

    @Override
    public void onBackPressed() {
        // Every exit through back, including the failure paths above, posts
        // BaseEventActivityBlueToothBind with type 0.
        super.onBackPressed();
        new BaseEventActivityBlueToothBind(0).post();
    }
}
