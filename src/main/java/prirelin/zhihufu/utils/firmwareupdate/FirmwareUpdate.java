/*
 * Runs a firmware update dialog as a state machine. setType hides every panel and shows the one
 * for the new state, and button taps, a background download thread and Firmwaretcp callbacks move
 * it on. The path runs from the offer (1) to a download into external storage (2), a prompt to
 * join the device hotspot (3) and connecting (4, or 42 when that fails). From there it goes to
 * transfer and install (5), then success (6) or failure (7). The download thread and the transfer
 * callbacks post their state changes to the main looper. FirmwareUpdateListener hears each outward
 * event, and show and dismiss toggle NotificationUtils.isNoShow, with dismiss also stopping any
 * transfer still running.
 */
package prirelin.zhihufu.utils.firmwareupdate;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;

import prirelin.zhihufu.R;
import prirelin.zhihufu.utils.FileUtils;
import prirelin.zhihufu.utils.NotificationUtils;
import prirelin.zhihufu.utils.SDCardUtils;
import prirelin.zhihufu.utils.ScreenUtils;
import prirelin.zhihufu.utils.StringUtils;
import prirelin.zhihufu.utils.ToastUtils;
import prirelin.zhihufu.utils.glide.GlideUtils;
import prirelin.zhihufu.view.RoundProgressBar;

/**
 * Closing is routed through the listener's onClose rather than left to the dialog itself.
 */
public class FirmwareUpdate extends Dialog {
    // 0未初始化，1访问云端服务器弹框,2下载进度弹框，3提示连接热点弹框,4连接中，42连接失败，5设备升级中进度弹框，6升级成功弹框，7升级失败弹框
    int type = 0;
    /**
     * Candidate listen ports 2000 to 19999. Each entry into state 5 drops the head first, so the
     * first transfer uses 2001 and the next 2002.
     */
    ArrayList<Integer> ports = new ArrayList<>();

    TextView tvState;
    LinearLayout llState1;
    ImageView ivState1;
    TextView tvState1Content;
    TextView tvState1Close;
    TextView tvState1Download;
    LinearLayout llState2;
    RoundProgressBar rpbState2;
    TextView tvState2;
    LinearLayout llState3;
    TextView tvState3;
    LinearLayout llState4;
    ImageView ivState4;
    LinearLayout llState42;
    ImageView ivState42Close;
    ImageView ivState42ReConnect;
    LinearLayout llState5;
    RoundProgressBar rpbState5;
    TextView tvState5;
    LinearLayout llState6;
    LinearLayout llState7;
    ImageView ivState7Close;
    ImageView ivState7Refresh;

    Context context;
    String content;
    String downloadUrl;
    String totalSize;
    boolean isForceUpdate;
    FirmwareUpdateListener firmwareUpdateListener;
    /**
     * Highest whole percent already posted during the current download; download resets it to 0
     * before each run.
     */
    int lastprogress = 0;
    /**
     * Bytes received so far in the current download, reset to 0 once the temp file is open.
     */
    int count = 0;
    /**
     * Current transfer session. Entering 42, 7 or a new 5, and dismiss, all stop and clear it, so
     * an old session is stopped before a new one is made.
     */
    Firmwaretcp firmwaretcp;
    public FirmwareUpdate(Context context) {
        super(context, R.style.myprogressdialog);
        // Back press and outside touches can't close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.widget_firmware_update);
        this.context = context;
        tvState = (TextView) findViewById(R.id.tv_wfu_state);
        llState1 = (LinearLayout) findViewById(R.id.ll_wfu_state1);
        ivState1 = (ImageView)findViewById( R.id.iv_wfu_state1);
        tvState1Content = (TextView)findViewById( R.id.tv_wfu_state1_content);
        tvState1Close = (TextView)findViewById( R.id.tv_wfu_state1_close);
        tvState1Download = (TextView)findViewById( R.id.tv_wfu_state1_download);
        GlideUtils.loadReSource(context,ivState1, R.mipmap.update_bf_new);
        llState2 = (LinearLayout) findViewById(R.id.ll_wfu_state2);
        rpbState2 = (RoundProgressBar) findViewById(R.id.rpb_wfu_state2_progress);
        tvState2 = (TextView) findViewById(R.id.tv_wfu_state2_progress);
        llState3 = (LinearLayout) findViewById(R.id.ll_wfu_state3);
        tvState3 = (TextView) findViewById(R.id.tv_wfu_state3_connect);
        llState4 = (LinearLayout) findViewById(R.id.ll_wfu_state4);
        ivState4 = (ImageView)findViewById( R.id.iv_wfu_state4);
        llState42 = (LinearLayout) findViewById(R.id.ll_wfu_state4_2);
        ivState42Close = (ImageView)findViewById( R.id.iv_wfu_state4_2_close);
        ivState42ReConnect = (ImageView)findViewById( R.id.iv_wfu_state4_2_reconnect);
        llState5 = (LinearLayout) findViewById(R.id.ll_wfu_state5);
        rpbState5 = (RoundProgressBar) findViewById(R.id.rpb_wfu_state5_progress);
        tvState5 = (TextView) findViewById(R.id.tv_wfu_state5_progress);
        llState6 = (LinearLayout) findViewById(R.id.ll_wfu_state6);
        llState7 = (LinearLayout) findViewById(R.id.ll_wfu_state7);
        ivState7Close = (ImageView)findViewById( R.id.iv_wfu_state7_close);
        ivState7Refresh = (ImageView)findViewById( R.id.iv_wfu_state7_refresh);

        // Only the offer panel of state 1 starts visible; setType switches panels from there.
        llState2.setVisibility(View.GONE);
        llState3.setVisibility(View.GONE);
        llState4.setVisibility(View.GONE);
        llState42.setVisibility(View.GONE);
        llState5.setVisibility(View.GONE);
        llState6.setVisibility(View.GONE);
        llState7.setVisibility(View.GONE);

        for (int i = 2000; i < 20000; i++) {
            ports.add(i);
        }

        android.view.WindowManager.LayoutParams lp;
        Window dialogWindow = this.getWindow();
        lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Leaves room for the status bar and a 40dp margin below the full screen height.
        lp.height = ScreenUtils.getHeight(context) - ScreenUtils.getStatusHeight(context) - ScreenUtils.dip2px(context, 40);
        dialogWindow.setAttributes(lp);
    }

    /**
     * Must be called before state 1 is shown, since that state and the download read these fields.
     * totalSize is shown exactly as given, and the MD5 of downloadUrl names the local file.
     */
    public void setData(String totalSize, String content, String downloadUrl, boolean isForceUpdate, FirmwareUpdateListener firmwareUpdateListener) {
        this.totalSize = totalSize;
        this.content = content;
        this.downloadUrl = downloadUrl;
        this.isForceUpdate = isForceUpdate;
        this.firmwareUpdateListener = firmwareUpdateListener;
    }

    /**
     * Download panel text is the received bytes in KB over the totalSize text, and the ring gets
     * the percent.
     */
    private void setProgress(int progressCount, int progress) {
        tvState2.setText(FormetFileSize(progressCount) + "/" + totalSize);
        rpbState2.setProgress(progress);
    }

    /**
     * The transfer path holds this at 99 until the device reports success.
     */
    public void setInstallProgress( int progress) {
        tvState5.setText(progress + "%");
        rpbState5.setProgress(progress);
    }

    /**
     * Formats a byte count as kilobytes with two decimals: 1536 gives 1.50KB and 0 returns 0KB at
     * once. Values under 1024 print with no leading digit, e.g. 512 gives .50KB.
     */
    private static String FormetFileSize(int fileS) {
        DecimalFormat df = new DecimalFormat("#.00");
        String size = "0KB";
        if (fileS == 0) {
            return size;
        }
        size = df.format((double) fileS / 1024) + "KB";
        return size;
    }

    /**
     * Does nothing while the dialog is hidden or when newType equals the current type, so show
     * must come first and repeated calls for one state are dropped. Only state 5 uses ip, passing
     * it on through onInstall.
     */
    public void setType(int newType, final String ip) {
        if (!isShowing()) {
            return;
        }
        if (type != newType) {
            type = newType;
        } else {
            return;
        }
        // Stop the state 4 spinner before its panel is hidden, then hide everything so that only
        // the new state's panel shows.
        ivState4.clearAnimation();
        llState1.setVisibility(View.GONE);
        llState2.setVisibility(View.GONE);
        llState3.setVisibility(View.GONE);
        llState4.setVisibility(View.GONE);
        llState42.setVisibility(View.GONE);
        llState5.setVisibility(View.GONE);
        llState6.setVisibility(View.GONE);
        llState7.setVisibility(View.GONE);
        tvState.setVisibility(View.GONE);
        if (newType == 1) {
            llState1.setVisibility(View.VISIBLE);
            tvState1Download.setText(context.getResources().getString(R.string.升级) + "(" + totalSize + ")");
            tvState1Content.setText(content);
            // Under a forced update the close button is hidden and loses its handler, so the offer
            // can only go forward.
            if (isForceUpdate) {
                tvState1Close.setVisibility(View.GONE);
                tvState1Close.setOnClickListener(null);
            } else {
                tvState1Close.setVisibility(View.VISIBLE);
                tvState1Close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isForceUpdate) {
                            ToastUtils.showToast(context, context.getString(R.string.不可取消));
                        } else if (firmwareUpdateListener != null) {
                            firmwareUpdateListener.onClose();
                        }
                    }
                });
            }
            tvState1Download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves on to the download state.
                    setType(2, "");
                }
            });
        } else if (newType == 2) {
            // Both nested setType calls below work because type is already 2 by now. A file
            // already saved under the MD5 of the URL skips the download.
            llState2.setVisibility(View.VISIBLE);
            tvState.setVisibility(View.VISIBLE);
            tvState.setText(context.getResources().getString(R.string.更新时请保持设备在充电状态且勿将app退到后台));
            //判断下载地址不为null
            if (!StringUtils.StringNotNull(downloadUrl)) {
                //至7，升级失败
                setType(7, "");
                return;
            }
            //判断文件是否存在
            if (FileUtils.exist(SDCardUtils.XFUpdate() + "/" + StringUtils.getMD5String(downloadUrl))) {
                //至3，提示连接热点
                setType(3, "");
                return;
            }
            //至2，下载。下载成功至3
            setProgress(0,0);
            download();
        } else if (newType == 3) {
            // State 3 waits for a tap on the connect prompt before moving to state 4.
            llState3.setVisibility(View.VISIBLE);
            tvState3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //至4，连接热点
                    setType(4, "");
                }
            });
        } else if (newType == 4) {
            // State 4 spins the image and asks the listener to join the device hotspot. No code
            // here leaves state 4; an outside setType call picks the next state.
            tvState.setVisibility(View.VISIBLE);
            tvState.setText(context.getResources().getString(R.string.更新时请保持设备在充电状态且勿将app退到后台));
            Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.xf_progressdialog);
            ivState4.startAnimation(rotateAnimation);
            llState4.setVisibility(View.VISIBLE);
            if (firmwareUpdateListener != null) {
                firmwareUpdateListener.onConnectAP();
            }
        } else if (newType == 42) {
            // Connection failed: any transfer is stopped. Reconnect goes back to 4, which works
            // because the type is now 42, not 4.
            if (firmwaretcp != null) {
                firmwaretcp.Stop();
                firmwaretcp = null;
            }
            llState42.setVisibility(View.VISIBLE);
            ivState42Close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Under a forced update, closing only shows a toast.
                    if (isForceUpdate) {
                        ToastUtils.showToast(context, context.getString(R.string.不可取消));
                    } else if (firmwareUpdateListener != null) {
                        firmwareUpdateListener.onClose();
                    }
                }
            });
            ivState42ReConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setType(4, "");
                }
            });
        } else if (newType == 5) {
            // State 5 reads the whole downloaded file into memory and hands it to a new
            // Firmwaretcp on the next port from the list.
            tvState.setVisibility(View.VISIBLE);
            llState5.setVisibility(View.VISIBLE);
            tvState.setText(context.getResources().getString(R.string.更新时请保持设备在充电状态且勿将app退到后台));
            setInstallProgress(0);
            //检测本地文件存在且不为空
            byte[] data = FileUtils.getbtyes(SDCardUtils.XFUpdate() + "/" + StringUtils.getMD5String(downloadUrl));
            // A missing or empty file ends in failure before any session starts.
            if (data == null || data.length == 0) {
                //至7，升级失败
                setType(7, "");
                return;
            }
            //启用TCP向设备传输文件
            if (firmwaretcp != null) {
                firmwaretcp.Stop();
                firmwaretcp = null;
            }
            // Dropping the head first gives each attempt a fresh port. Status 1 later reports
            // ports.get(0), which is the same port unless another state 5 began in between.
            ports.remove(0);
            firmwaretcp = new Firmwaretcp( ports.get(0), data, new FirmwareTcpListener() {
                @Override
                public void status(int status) {
                    //status 1：服务创建成功，2发送成功，3安装成功，其他：安装失败
                    if (status == 1) {
                        //设备发送请求
                        if (firmwareUpdateListener != null) {
                            firmwareUpdateListener.onInstall(ip, ports.get(0));
                        }
                        return;
                    }
                    if (status == 2) {
                        //设备回复确定接受数据
                        if (firmwareUpdateListener != null) {
                            firmwareUpdateListener.onAccept();
                        }
                        return;
                    }
                    if (status == 3) {
                        //设备发送消息安装成功
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                setInstallProgress(100);
                                setType(6, "");
                            }
                        });
                        return;
                    }
                    //其他状态，升级失败
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            setType(7, "");
                        }
                    });
                    if (firmwareUpdateListener != null) {
                        firmwareUpdateListener.onFail();
                    }
                }

                @Override
                public void progress(int percent) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The ring holds at 99 so that 100 appears only with the success
                            // report; the listener still gets the raw percent.
                            if (percent > 99) {
                                setInstallProgress(99);
                            } else {
                                setInstallProgress(percent);
                            }
                        }
                    });
                    if (firmwareUpdateListener != null) {
                        firmwareUpdateListener.progress(percent);
                    }
                }
            });
            // Starts the session, and its status callbacks carry the flow on from here.
            firmwaretcp.Listener();
        } else if (newType == 6) {
            // onSuccess fires once per entry into state 6, since a repeated setType(6) is ignored.
            llState6.setVisibility(View.VISIBLE);
            if (firmwareUpdateListener != null) {
                firmwareUpdateListener.onSuccess();
            }
        } else if (newType == 7) {
            // Failure stops any running transfer.
            llState7.setVisibility(View.VISIBLE);
            if (firmwaretcp != null) {
                firmwaretcp.Stop();
                firmwaretcp = null;
            }
            ivState7Close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //关闭。通知外部
                    if (isForceUpdate) {
                        ToastUtils.showToast(context, context.getString(R.string.不可取消));
                    } else if (firmwareUpdateListener != null) {
                        firmwareUpdateListener.onClose();
                    }
                }
            });
            ivState7Refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //重新加载升级，由异常状态重新到下载状态
                    setType(2, "");
                }
            });
        }
    }

    /**
     * Streams the file on a worker thread into a name made of the MD5 plus temp, then copies it to
     * the MD5 name and deletes the temp file. This way the name checked in state 2 is written only
     * after the stream ends. Each error path posts state 7.
     */
    private void download() {
        lastprogress = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                URL url = null;
                try {
                    url = new URL(downloadUrl);
                } catch (MalformedURLException e) {
                    //至7，升级失败
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            setType(7, "");
                        }
                    });
                    return;
                }
                // The update folder must already exist; this thread doesn't create it.
                File file = new File(SDCardUtils.XFUpdate());
                if (!file.exists()) {
                    //至7，升级失败
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            setType(7, "");
                        }
                    });
                    return;
                }
                HttpURLConnection conn = null;
                int length;
                InputStream is;
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    length = conn.getContentLength();
                    is = conn.getInputStream();
                } catch (IOException e) {
                    //至7，升级失败
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            setType(7, "");
                        }
                    });
                    return;
                }
                // Every download rewrites the same temp name, so an earlier partial file is
                // overwritten.
                File apkFile = new File(SDCardUtils.XFUpdate(), StringUtils.getMD5String(downloadUrl) + "temp");
                try (FileOutputStream fos = new FileOutputStream(apkFile)) {
                    count = 0;
                    byte buf[] = new byte[1024];
                    while (true) {
                        int numread = is.read(buf);
                        // The end of the stream (-1) adds nothing.
                        count += Math.max(numread, 0);
                        // Whole percent of the content length, e.g. 512000 of 2048000 bytes gives
                        // 25.
                        int progress = (int) (((float) count / length) * 100);
                        // Posting only when the percent rises means the main thread gets at most
                        // one update per percent step.
                        if (lastprogress < progress) {
                            lastprogress = progress;
                            // The main thread shows the values of this moment, not the counters
                            // that this thread goes on changing.
                            final int shownCount = count, shownProgress = progress;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    setProgress(shownCount, shownProgress);
                                }
                            });
                        }
                        // A read of -1 or 0 ends the loop. The stream is closed first so that
                        // every written byte is in the file before the copy.
                        if (numread <= 0) {
                            fos.close();
                            FileUtils.copyFile(SDCardUtils.XFUpdate() + "/" + StringUtils.getMD5String(downloadUrl) + "temp", SDCardUtils.XFUpdate() + "/" + StringUtils.getMD5String(downloadUrl));
                            FileUtils.delete(SDCardUtils.XFUpdate() + "/" + StringUtils.getMD5String(downloadUrl) + "temp");
                            //至3，提示连接热点
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    setType(3, "");
                                }
                            });
                            break;
                        }
                        fos.write(buf, 0, numread);
                    }
                } catch (FileNotFoundException e) {
                    //至7，升级失败
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            setType(7, "");
                        }
                    });
                } catch (IOException e) {
                    //至7，升级失败
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            setType(7, "");
                        }
                    });
                } finally {
                    try {
                        // Runs after the loop ends or fails, so the network stream is closed on
                        // those paths as well.
                        is.close();
                    } catch (IOException e) {
                        //至7，升级失败
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                setType(7, "");
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Each exception from super.show is swallowed, and the call returns normally.
     */
    @Override
    public void show() {
        // Notifications are held back only once the dialog shows.
        try {
            super.show();
            NotificationUtils.isNoShow = true;
            NotificationUtils.RemoveNotificationAll(context);
        } catch (IllegalArgumentException e) {
        } catch (RuntimeException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Cleanup runs even if super.dismiss throws: any transfer is stopped and notifications are
     * allowed again.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
        } catch (RuntimeException e) {
        } catch (Exception e) {
        }
        if (firmwaretcp != null) {
            firmwaretcp.Stop();
            firmwaretcp = null;
        }
        NotificationUtils.isNoShow = false;
    }
}
