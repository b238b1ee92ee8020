/*
 * Sends captured photo pairs to a server and, once a result comes back, opens a result page. The
 * intent's "type" picks the mode: a five-region set, a single pair, or a before/after comparison.
 * Each mode reads its photo files into byte arrays and posts them through HttpUtils. At the same
 * time a 50 ms Timer steps a progress bar through fixed stages. The ticks and the HTTP callback
 * share time, isSuccess and intentArrayMap, and navigation happens only once the animation has
 * reached its end and the upload has succeeded. A file-read or response failure cancels the timer
 * and shows a retry panel whose retry button reruns the same mode's method.
 */
package prirelin.zhihufu.activity;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.MyCompare;
import prirelin.zhihufu.bean.MyDistinguishTestResult;
import prirelin.zhihufu.bean.ShootPhoto;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.common.BaseActivityManager;
import prirelin.zhihufu.common.HttpAddress;
import prirelin.zhihufu.http.HttpUtils;
import prirelin.zhihufu.http.bean.ESHandler;
import prirelin.zhihufu.http.bean.HttpResult;
import prirelin.zhihufu.utils.FileUtils;
import prirelin.zhihufu.utils.SPUtils;
import prirelin.zhihufu.utils.glide.GlideUtils;
import prirelin.zhihufu.view.XFPrompt;
import prirelin.zhihufulib.ovcamera.ZHFFileUtils;

public class ActivityShootUpLoad extends BaseActivity {

    /**
     * Views of the failure panel. Its visibility also serves as a guard: each close method checks
     * isShown() first, so a second failure while the panel is up does nothing.
     */
    FrameLayout flUploadFail;
    ImageView ivUploadFail;
    TextView tvUploadFailAgain;
    TextView tvUploadFailCancel;

    /**
     * Progress views. Each upload method resets them to the first stage and 0 before it starts its
     * timer.
     */
    GifImageView givUpload;
    TextView tvUpload;
    ProgressBar pbUpload;

    /**
     * Photo for mode 2, replaced by the "serialmodel" extra. Its picRgb and picPl paths are read
     * with FileUtils.getbtyes.
     */
    ShootPhoto shootPhotoSingle = new ShootPhoto();
    /**
     * Photos for mode 1, in a fixed order: index 0 to 4 map to the forehead, leftface, rightface,
     * nose and chin request keys. Entries past index 4 are read but never added to the request.
     */
    ArrayList<ShootPhoto> shootPhotosAll = new ArrayList<>();
    /**
     * Read from the "Gender" and "Age" extras in modes 1 and 2, sent as Sex and Age, and passed on
     * to the result page.
     */
    int gender = 0;
    int selectYear = 1900;
    int selectType = -1;// 1-全部 2-单一 3-对比
    /**
     * Before and after photos for mode 3. They are sent under the _hlq and _hlh keys and their
     * files are deleted on success.
     */
    ShootPhoto shootPhotoTop = new ShootPhoto();
    ShootPhoto shootPhotoAfter = new ShootPhoto();

    /**
     * At most one timer is live at a time: every upload method, every close method and onDestroy
     * cancel the current one first.
     */
    Timer timer;
    TimerTask timerTask;
    /**
     * Milliseconds of animation run so far. The final tick and the HTTP callback both read it to
     * decide which of them navigates.
     */
    long time = 0;


    /**
     * Read from the intent. When true, modes 1 and 2 start 2000 ms late, and onDestroy asks
     * WifiManager to reconnect.
     */
    boolean isWifiReconnect;
    /**
     * Set by the HTTP callback only when the response arrives before the final tick, so that tick
     * can navigate instead.
     */
    boolean isSuccess = false;

    /**
     * Extras for the next page. Cleared at the start of every attempt so a retry carries no
     * entries from an earlier response.
     */
    ArrayMap<String, Object> intentArrayMap = new ArrayMap<>();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        this.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoot_upload);
        // A missing "type" extra defaults to 1, so the five-region mode runs. Only a value outside
        // 1 to 3 reaches onBackPressed below.
        selectType = this.getIntent().getIntExtra("type", 1);
        //初始化
        findView();
    }


    private void findView() {
        // Read before the mode branches, because the start delay below depends on it.
        isWifiReconnect = getIntent().getBooleanExtra("isWifiReconnect", false);

        givUpload = (GifImageView) findViewById(R.id.giv_shoot_upload);
        tvUpload = (TextView) findViewById(R.id.tv_shoot_upload);
        pbUpload = (ProgressBar) findViewById(R.id.pb_shoot_upload);

        flUploadFail = (FrameLayout) findViewById(R.id.fl_shoot_upload_fail);
        ivUploadFail = (ImageView) findViewById(R.id.iv_shoot_upload_fail);
        GlideUtils.loadReSource(this, ivUploadFail, R.mipmap.shoot_upload_fail);
        tvUploadFailAgain = (TextView) findViewById(R.id.tv_shoot_upload_fail_again);
        tvUploadFailCancel = (TextView) findViewById(R.id.tv_shoot_upload_fail_cancel);
        // Cancel on the failure panel: mode 3 finishes at once. The other modes first ask for
        // confirmation through XFPrompt.
        tvUploadFailCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectType == 3) {
                    finish();
                    overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
                } else {
                    XFPrompt.ShowPopupWindow(ActivityShootUpLoad.this, IdToString(R.string.确定退出), IdToString(R.string.退出之后拍摄的数据将会删除), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isLockedTouch = true;
                            flUploadFail.setVisibility(View.GONE);
                            // Empties the mode@gender@year record written in the branches below,
                            // as the success path also does before it jumps.
                            SPUtils.put(getApplicationContext(), "shoothistorybug", "");
                            // Deletes all twelve temp files, both the single pair and the
                            // five-region set, whichever mode ran. The names match those the
                            // success paths delete.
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
                            ActivityShootUpLoad.this.finish();
                            ActivityShootUpLoad.this.overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
                        }
                    }, null, false);
                }
            }
        });
        // The panel starts hidden. The close methods' isShown() checks rely on this to show it on
        // the first failure.
        flUploadFail.setVisibility(View.GONE);


        if (selectType == 1) {
            gender = getIntent().getIntExtra("Gender", 1);
            selectYear = getIntent().getIntExtra("Age", 1900);
            // Stores the record before uploading, e.g. mode 1, gender 2, year 1990 gives
            // "1@2@1990". It is cleared only on a successful jump or a confirmed cancel, so it
            // stays while an upload runs or after it fails.
            SPUtils.put(getApplicationContext(), "shoothistorybug", selectType + "@" + gender + "@" + selectYear);
            // Unchecked cast: the extra must be an ArrayList of ShootPhoto.
            shootPhotosAll = (ArrayList<ShootPhoto>) getIntent().getSerializableExtra("serialmodel");
            // When isWifiReconnect is true, the upload starts 2000 ms later. Otherwise it runs on
            // the next main-loop pass. Compare mode below always starts at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateAll();
                }
            }, isWifiReconnect ? 2000 : 0);
        } else if (selectType == 2) {
            gender = getIntent().getIntExtra("Gender", 1);
            selectYear = getIntent().getIntExtra("Age", 1900);
            SPUtils.put(getApplicationContext(), "shoothistorybug", selectType + "@" + gender + "@" + selectYear);
            shootPhotoSingle = (ShootPhoto) getIntent().getSerializableExtra("serialmodel");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSingle();
                }
            }, isWifiReconnect ? 2000 : 0);
        } else if (selectType == 3) {
            // Compare mode writes no record and starts without any delay.
            shootPhotoTop = (ShootPhoto) getIntent().getSerializableExtra("serialmodelTop");
            shootPhotoAfter = (ShootPhoto) getIntent().getSerializableExtra("serialmodelAfter");
            updateCompare();
        } else {
            onBackPressed();
        }
    }


    /**
     * Stops the progress timer and shows the failure panel, with retry bound to updateSingle. If
     * the panel is already showing, nothing happens, so the listener is not rebound.
     */
    private void uploadCloseSngle() {
        if (!flUploadFail.isShown()) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
            }
            flUploadFail.setVisibility(View.VISIBLE);
            tvUploadFailAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hidden before retrying so that a failure in the retry can show the panel
                    // again.
                    flUploadFail.setVisibility(View.GONE);
                    updateSingle();
                }
            });
        }
    }

    /**
     * Uploads the single pair with Type 2: resets state, starts the 6000 ms animation, reads both
     * files, then posts. A failed read calls uploadCloseSngle before any request is made.
     */
    private void updateSingle() {
        // Cancels an earlier attempt's timer so a retry never has two tasks adding to time.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        tvUpload.setText(IdToString(R.string.shootUpload1));
        pbUpload.setProgress(0);
        isSuccess = false;
        time = 0;
        intentArrayMap.clear();

        // Progress animation; the result page opens once it has finished and the upload succeeded
        timer = new Timer();
        // The TimerTask runs on the Timer's own thread. Posting each tick to the main looper keeps
        // the view updates and the changes to time on the main thread.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each tick adds 50, matching the timer's 50 ms period, so time tracks
                        // elapsed milliseconds. For example, 1200 is reached on the 24th tick and
                        // 6000 on the 120th.
                        time += 50;
                        // Stages are cumulative: every reached threshold runs in order and the
                        // last one wins. At time 3000 the 1200, 2200 and 3000 branches all run, so
                        // 65 is what stays shown.
                        if (time >= 1200) {
                            tvUpload.setText(IdToString(R.string.shootUpload2));
                            pbUpload.setProgress(20);
                        }
                        if (time >= 2200) {
                            tvUpload.setText(IdToString(R.string.shootUpload3));
                            pbUpload.setProgress(40);
                        }
                        if (time >= 3000) {
                            tvUpload.setText(IdToString(R.string.shootUpload4));
                            pbUpload.setProgress(65);
                        }
                        if (time >= 3500) {
                            tvUpload.setText(IdToString(R.string.shootUpload5));
                            pbUpload.setProgress(70);
                        }
                        if (time >= 3950) {
                            tvUpload.setText(IdToString(R.string.shootUpload6));
                            pbUpload.setProgress(73);
                        }
                        if (time >= 4500) {
                            tvUpload.setText(IdToString(R.string.shootUpload7));
                            pbUpload.setProgress(80);
                        }
                        // End of the animation: stop ticking. If the upload has already succeeded,
                        // show 100 and jump 200 ms later. If not, the bar waits at 80 for the
                        // callback.
                        if (time >= 6000) {
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            if (timerTask != null) {
                                timerTask.cancel();
                            }
                            if (isSuccess) {
                                pbUpload.setProgress(100);
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SPUtils.put(getApplicationContext(), "shoothistorybug", "");
                                        jumpActivity(ActivityTestResult.class, intentArrayMap, true);
                                    }
                                }, 200);
                            }
                        }
                    }
                });
            }
        };
        // First tick at once, then one every 50 ms.
        timer.schedule(timerTask, 0, 50);

        // Files are read after the timer starts, so a failed read stops that timer through the
        // close method.
        byte[] rgbBytes;
        byte[] plBytes;
        try {
            rgbBytes = FileUtils.getbtyes(shootPhotoSingle.picRgb);
            plBytes = FileUtils.getbtyes(shootPhotoSingle.picPl);

            if (rgbBytes == null || plBytes == null) {
                uploadCloseSngle();
                return;
            }
        } catch (OutOfMemoryError | Exception e) {
            uploadCloseSngle();
            return;
        }

        // Request body: both images plus Type 2, Sex and Age.
        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        arrayMap.put("rgb", rgbBytes);
        arrayMap.put("pl", plBytes);
        arrayMap.put("Type", 2);
        arrayMap.put("Sex", gender);
        arrayMap.put("Age", selectYear);

        // Start() sends the request, and handleMessage receives the parsed HttpResult.
        new HttpUtils<MyDistinguishTestResult>(this, HttpAddress.A_上传检测结果, arrayMap, MyDistinguishTestResult.class, new ESHandler<MyDistinguishTestResult>() {
            @Override
            public void handleMessage(HttpResult<MyDistinguishTestResult> result) {
                super.handleMessage(result);
                // On success, result.Data is read directly for DistinguishId and is also passed
                // whole under "serialmodel".
                if (result.Success) {
                    intentArrayMap.put("isTest", true);
                    intentArrayMap.put("type", selectType);
                    intentArrayMap.put("DistinguishId", result.Data.DistinguishId);
                    intentArrayMap.put("Gender", gender);
                    intentArrayMap.put("Age", selectYear);
                    intentArrayMap.put("serialmodel", result.Data);
                    // The user extras are forwarded only when the screen was opened with
                    // isFromUserIndex true.
                    if (getIntent().getBooleanExtra("isFromUserIndex", false)) {
                        intentArrayMap.put("serialmodeluser", getIntent().getSerializableExtra("serialmodeluser"));
                        intentArrayMap.put("isFromUserIndex", getIntent().getBooleanExtra("isFromUserIndex", false));
                    }
                    // Only the single-pair temp files are removed here, and only after a
                    // successful response.
                    FileUtils.delete(ZHFFileUtils.ZHFTemp() + "singlergb");
                    FileUtils.delete(ZHFFileUtils.ZHFTemp() + "singlepl");

                    // On success the timer may already have stopped at 6000, and then nothing else
                    // will navigate, so the jump happens here. Otherwise isSuccess is set and the
                    // final tick opens the result page. Either way the jump comes from
                    // whichever side finishes last.
                    if (time >= 6000) {
                        pbUpload.setProgress(100);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SPUtils.put(getApplicationContext(), "shoothistorybug", "");
                                jumpActivity(ActivityTestResult.class, intentArrayMap, true);
                            }
                        }, 200);
                    } else {
                        isSuccess = true;
                    }
                } else {
                    // Any unsuccessful result shows the retry panel through the same guard.
                    uploadCloseSngle();
                }
            }
        }, null).Start();
    }


    /**
     * Same as uploadCloseSngle, but retry reruns updateAll.
     */
    private void uploadCloseAll() {
        if (!flUploadFail.isShown()) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
            }
            flUploadFail.setVisibility(View.VISIBLE);
            tvUploadFailAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flUploadFail.setVisibility(View.GONE);
                    updateAll();
                }
            });
        }
    }


    /**
     * Uploads the five-region set with Type 1. The animation is longer: the first stage comes at
     * 2200 and the end at 7000, which is 140 ticks of 50 ms.
     */
    private void updateAll() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        tvUpload.setText(IdToString(R.string.shootUpload1));
        pbUpload.setProgress(0);
        isSuccess = false;
        time = 0;
        intentArrayMap.clear();

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        time += 50;
                        if (time >= 2200) {
                            tvUpload.setText(IdToString(R.string.shootUpload2));
                            pbUpload.setProgress(20);
                        }
                        if (time >= 3000) {
                            tvUpload.setText(IdToString(R.string.shootUpload3));
                            pbUpload.setProgress(40);
                        }
                        if (time >= 4200) {
                            tvUpload.setText(IdToString(R.string.shootUpload4));
                            pbUpload.setProgress(65);
                        }
                        if (time >= 4900) {
                            tvUpload.setText(IdToString(R.string.shootUpload5));
                            pbUpload.setProgress(70);
                        }
                        if (time >= 5250) {
                            tvUpload.setText(IdToString(R.string.shootUpload6));
                            pbUpload.setProgress(73);
                        }
                        if (time >= 5700) {
                            tvUpload.setText(IdToString(R.string.shootUpload7));
                            pbUpload.setProgress(80);
                        }
                        if (time >= 7000) {
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            if (timerTask != null) {
                                timerTask.cancel();
                            }
                            if (isSuccess) {
                                pbUpload.setProgress(100);
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SPUtils.put(getApplicationContext(), "shoothistorybug", "");
                                        jumpActivity(ActivityTestResult.class, intentArrayMap, true);
                                    }
                                }, 200);
                            }
                        }
                    }
                });
            }
        };
        timer.schedule(timerTask, 0, 50);

        // Sex and Age go in first, then each photo's pair is added as it is read. Any missing or
        // unreadable file stops before a request is made.
        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        arrayMap.put("Type", 1);
        arrayMap.put("Sex", gender);
        arrayMap.put("Age", selectYear);
        // With an empty list the loop does not run, and the request carries only Type, Sex and
        // Age.
        for (int i = 0; i < shootPhotosAll.size(); i++) {
            ShootPhoto sp = shootPhotosAll.get(i);
            byte[] rgbBytes;
            byte[] plBytes;
            try {
                rgbBytes = FileUtils.getbtyes(sp.picRgb);
                plBytes = FileUtils.getbtyes(sp.picPl);

                if (rgbBytes == null || plBytes == null) {
                    uploadCloseAll();
                    return;
                }
            } catch (OutOfMemoryError | Exception e) {
                uploadCloseAll();
                return;
            }

            // There is no default branch, so indexes from 5 upward add nothing to the request.
            switch (i) {
                case 0:
                    arrayMap.put("forehead_rgb", rgbBytes);
                    arrayMap.put("forehead_pl", plBytes);
                    break;
                case 1:
                    arrayMap.put("leftface_rgb", rgbBytes);
                    arrayMap.put("leftface_pl", plBytes);
                    break;
                case 2:
                    arrayMap.put("rightface_rgb", rgbBytes);
                    arrayMap.put("rightface_pl", plBytes);
                    break;
                case 3:
                    arrayMap.put("nose_rgb", rgbBytes);
                    arrayMap.put("nose_pl", plBytes);
                    break;
                case 4:
                    arrayMap.put("chin_rgb", rgbBytes);
                    arrayMap.put("chin_pl", plBytes);
                    break;
            }
        }
        new HttpUtils<MyDistinguishTestResult>(this, HttpAddress.A_上传检测结果, arrayMap, MyDistinguishTestResult.class, new ESHandler<MyDistinguishTestResult>() {
            @Override
            public void handleMessage(HttpResult<MyDistinguishTestResult> result) {
                super.handleMessage(result);
                if (result.Success) {
                    intentArrayMap.put("isTest", true);
                    intentArrayMap.put("type", selectType);
                    intentArrayMap.put("DistinguishId", result.Data.DistinguishId);
                    intentArrayMap.put("Gender", gender);
                    intentArrayMap.put("Age", selectYear);
                    intentArrayMap.put("serialmodel", result.Data);
                    if (getIntent().getBooleanExtra("isFromUserIndex", false)) {
                        intentArrayMap.put("serialmodeluser", getIntent().getSerializableExtra("serialmodeluser"));
                        intentArrayMap.put("isFromUserIndex", getIntent().getBooleanExtra("isFromUserIndex", false));
                    }
                    // Deletes the ten five-region temp files after a successful response.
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

                    // Compares against 7000 to match this mode's final tick, not the 6000 used by
                    // updateSingle.
                    if (time >= 7000) {
                        pbUpload.setProgress(100);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SPUtils.put(getApplicationContext(), "shoothistorybug", "");
                                jumpActivity(ActivityTestResult.class, intentArrayMap, true);
                            }
                        }, 200);
                    } else {
                        isSuccess = true;
                    }
                } else {
                    uploadCloseAll();
                }
            }
        }, null).Start();
    }


    /**
     * Same guard and timer stop as the other close methods, with retry bound to updateCompare.
     */
    private void updateCloseCompare() {
        if (!flUploadFail.isShown()) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
            }
            flUploadFail.setVisibility(View.VISIBLE);
            tvUploadFailAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flUploadFail.setVisibility(View.GONE);
                    updateCompare();
                }
            });
        }
    }


    /**
     * Uploads the before and after pairs. It expects an array of MyCompare and, on success, opens
     * ActivityCompareResult. It writes and clears no record, and uses the same 7000 ms stages as
     * updateAll.
     */
    private void updateCompare() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        tvUpload.setText(IdToString(R.string.shootUpload1));
        pbUpload.setProgress(0);
        isSuccess = false;
        time = 0;
        intentArrayMap.clear();

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        time += 50;
                        if (time >= 2200) {
                            tvUpload.setText(IdToString(R.string.shootUpload2));
                            pbUpload.setProgress(20);
                        }
                        if (time >= 3000) {
                            tvUpload.setText(IdToString(R.string.shootUpload3));
                            pbUpload.setProgress(40);
                        }
                        if (time >= 4200) {
                            tvUpload.setText(IdToString(R.string.shootUpload4));
                            pbUpload.setProgress(65);
                        }
                        if (time >= 4900) {
                            tvUpload.setText(IdToString(R.string.shootUpload5));
                            pbUpload.setProgress(70);
                        }
                        if (time >= 5250) {
                            tvUpload.setText(IdToString(R.string.shootUpload6));
                            pbUpload.setProgress(73);
                        }
                        if (time >= 5700) {
                            tvUpload.setText(IdToString(R.string.shootUpload7));
                            pbUpload.setProgress(80);
                        }
                        if (time >= 7000) {
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            if (timerTask != null) {
                                timerTask.cancel();
                            }
                            if (isSuccess) {
                                pbUpload.setProgress(100);
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        BaseActivityManager.KillActivity(ActivityCompare.class);
                                        jumpActivity(ActivityCompareResult.class, intentArrayMap, true);
                                    }
                                }, 200);
                            }
                        }
                    }
                });
            }
        };
        timer.schedule(timerTask, 0, 50);

        // hlq holds the before photo's pair and hlh the after photo's, matching the request keys
        // below.
        byte[] rgb_hlq;
        byte[] pl_hlq;
        byte[] rgb_hlh;
        byte[] pl_hlh;
        try {
            rgb_hlq = FileUtils.getbtyes(shootPhotoTop.picRgb);
            pl_hlq = FileUtils.getbtyes(shootPhotoTop.picPl);
            rgb_hlh = FileUtils.getbtyes(shootPhotoAfter.picRgb);
            pl_hlh = FileUtils.getbtyes(shootPhotoAfter.picPl);
            // All four images are required; any null shows the failure panel.
            if (rgb_hlq == null || pl_hlq == null
                    || rgb_hlh == null || pl_hlh == null) {
                updateCloseCompare();
                return;
            }
        } catch (OutOfMemoryError | Exception e) {
            updateCloseCompare();
            return;
        }

        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        arrayMap.put("rgb_hlq", rgb_hlq);
        arrayMap.put("pl_hlq", pl_hlq);
        arrayMap.put("rgb_hlh", rgb_hlh);
        arrayMap.put("pl_hlh", pl_hlh);

        new HttpUtils<MyCompare[]>(this, HttpAddress.A_对比工具接口, arrayMap, MyCompare[].class, new ESHandler<MyCompare[]>() {
            @Override
            public void handleMessage(HttpResult<MyCompare[]> result) {
                super.handleMessage(result);
                if (result.Success) {
                    // Deletes the photos by their own paths, unlike the other modes, which delete
                    // fixed temp names.
                    FileUtils.delete(shootPhotoTop.picRgb);
                    FileUtils.delete(shootPhotoTop.picPl);
                    FileUtils.delete(shootPhotoAfter.picRgb);
                    FileUtils.delete(shootPhotoAfter.picPl);

                    // Copies the response array into a list for "serialmodel". An empty array
                    // gives an empty list and still navigates.
                    ArrayList<MyCompare> myCompares = new ArrayList<>();
                    for (MyCompare myCompare : result.Data) {
                        myCompares.add(myCompare);
                    }
                    intentArrayMap.put("serialmodel", myCompares);
                    if (time >= 7000) {
                        pbUpload.setProgress(100);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BaseActivityManager.KillActivity(ActivityCompare.class);
                                jumpActivity(ActivityCompareResult.class, intentArrayMap, true);
                            }
                        }, 200);
                    } else {
                        isSuccess = true;
                    }
                } else {
                    updateCloseCompare();
                }
            }
        }, null).Start();
    }


    /**
     * Cancels the timer so no tick is queued after the activity is gone. When opened with
     * isWifiReconnect, it also asks Wi-Fi to reconnect.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (isWifiReconnect) {
            try {
                WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (mWifiManager.isWifiEnabled()) {
                    // Reconnects only when Wi-Fi is enabled. Any exception from the system service
                    // is swallowed.
                    mWifiManager.reconnect();
                }
            } catch (Exception e) {
            }
        }
    }

    // Keys are ignored while uploading
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes every key, including Back, so the failure panel's cancel and the result jump
        // are the only ways off this screen.
        return true;
    }
}
