/*
 * A full-window, non-cancelable dialog that takes the user through an update: a prompt, a download
 * with a progress ring, an install stage, a success panel and an error panel. setType switches
 * between these panels. The download runs on its own thread and posts every change of state back
 * to the main looper. The downloaded file is stored in the SDCardUtils.XFUpdate() folder under the
 * MD5 of the URL, and that path is handed to the listener for installing. Call show() before
 * setData, because setType changes nothing while the dialog is hidden.
 */
package prirelin.zhihufu.utils.bluetoothupdate;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

import prirelin.zhihufu.R;
import prirelin.zhihufu.utils.FileUtils;
import prirelin.zhihufu.utils.NotificationUtils;
import prirelin.zhihufu.utils.SDCardUtils;
import prirelin.zhihufu.utils.ScreenUtils;
import prirelin.zhihufu.utils.StringUtils;
import prirelin.zhihufu.utils.ToastUtils;
import prirelin.zhihufu.utils.glide.GlideUtils;
import prirelin.zhihufu.view.RoundProgressBar;

public class BlueToothUpdate extends  Dialog {

    TextView tvState;
    Context context;
    LinearLayout llState1;
    ImageView ivState1;
    TextView tvState1Content;
    TextView tvState1Close;
    TextView tvState1Download;
    LinearLayout llState2;
    RoundProgressBar rpbState2;
    TextView tvState2;
    LinearLayout llState3;
    RoundProgressBar rpbState3;
    TextView tvState3;
    LinearLayout llState4;
    LinearLayout llState5;
    ImageView ivState5Close;
    TextView tvState5Refresh;
    TextView tvState5RefreshFail;

    /*
    * 1 检查更新dialog
    * 2 下载中dialog
    * 3 安装中dialog
    * 4 升级成功
    * 5 网络错误
    *
    * */
    int type = 0;
    //强制更新
    boolean isForceUpdate;
    /**
     * Besides the source, this URL names the stored file, because the file name is the MD5 of this
     * string.
     */
    String downloadUrl;
    String content;
    /**
     * A display string only: it is shown on the download button and after the slash in the
     * progress text, and is never parsed.
     */
    String totalSize;

    /**
     * May be null; every callback is null-checked before it is invoked.
     */
    BlueToothUpdateListener blueToothUpdateListener;

    /**
     * Back and outside touches cannot close the dialog, so it can be left only through the
     * listener's onClose or through dismiss().
     */
    public BlueToothUpdate(final Context context) {
        super(context, R.style.myprogressdialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.widget_bluetooth_update);
        this.context = context ;

       tvState =(TextView) findViewById(R.id.tv_wbu_state);
       llState1 = (LinearLayout)findViewById(R.id.ll_wbu_state1);
       ivState1 = (ImageView) findViewById(R.id.iv_wbu_state1);
       tvState1Content = (TextView) findViewById(R.id.tv_wbu_state1_content);
       tvState1Close = (TextView)findViewById(R.id.tv_wbu_state1_close) ;
       tvState1Download = (TextView) findViewById(R.id.tv_wbu_state1_download );
       GlideUtils.loadReSource(context,ivState1,R.mipmap.update_bf_new);
       llState2 = (LinearLayout) findViewById(R.id.ll_wbu_state2);
       rpbState2= (RoundProgressBar)findViewById(R.id.rpb_wbu_state2_progress);
       tvState2 = (TextView) findViewById(R.id.tv_wbu_state2_progress);
       llState3 = (LinearLayout) findViewById(R.id.ll_wbu_state3);
       rpbState3= (RoundProgressBar)findViewById(R.id.rpb_wbu_state3_progress);
       tvState3 = (TextView) findViewById(R.id.tv_wbu_state3_progress);

       llState4 =  (LinearLayout) findViewById(R.id.ll_wbu_state4);

        llState5= (LinearLayout) findViewById(R.id.ll_wbu_state5);
        ivState5Close = (ImageView) findViewById(R.id.iv_wbu_state5_close);
        tvState5Refresh = (TextView) findViewById(R.id.tv_wbu_state5_refresh);
        tvState5RefreshFail = (TextView) findViewById(R.id.tv_wbu_state5_refresh_fail);

        // Hides panels 2 to 5 so that only panel 1 can appear before setType first runs.
        llState2.setVisibility(View.GONE);
        llState3.setVisibility(View.GONE);
        llState4.setVisibility(View.GONE);
        llState5.setVisibility(View.GONE);

        Window dialogWindow = getWindow();
        android.view.WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Height is the screen height minus the status bar minus 40 dp; for example, with a 1920
        // px screen, a 72 px status bar and 40 dp converting to 120 px, the height is 1728 px.
        lp.height = ScreenUtils.getHeight(context)- ScreenUtils.getStatusHeight(context)-ScreenUtils.dip2px(context,40);
        dialogWindow.setAttributes(lp);
        }


    /**
     * Stores everything the panels read and then switches to panel 1; if the dialog is not showing
     * yet, setType(1) is ignored and panel 1 keeps its empty content.
     */
    public void setData(String totalSize,String content,String downloadUrl,boolean isForceUpdate,BlueToothUpdateListener blueToothUpdateListener){
        this.totalSize = totalSize;
        this.content = content;
        this.downloadUrl = downloadUrl;
        this.isForceUpdate = isForceUpdate;
        this.blueToothUpdateListener = blueToothUpdateListener;
        setType(1);
    }

    /**
     * progressCount is in bytes and progress is a percent; for example, (1536, 50) shows "1.50KB/"
     * followed by totalSize.
     */
    private void setProgress(int progressCount,int progress){

        tvState2.setText(FormetFileSize(progressCount)+"/"+totalSize);
        rpbState2.setProgress(progress);
    }

    /**
     * Converts bytes to KB with two decimals, such as 1536 giving "1.50KB" and 2048000 giving
     * "2000.00KB"; zero returns "0KB" without formatting.
     */
    private static String FormetFileSize(int fileS) {
        String size = "0KB";
        DecimalFormat df = new DecimalFormat("#.00");
        if (fileS == 0 ){
            return size;
        }else {
            size = df.format((double) fileS / 1024) + "KB";
        }
        return size;
    }


    /**
     * Writes the percent text and the ring together; setType(3) resets both to 0 before calling
     * onInstall.
     */
    public void setInstallProgress(int progress){

        tvState3.setText(progress+"%");
        rpbState3.setProgress(progress);
    }

    /**
     * Ignored while the dialog is not showing. Each call first hides every panel, the header text
     * and both refresh views, so only the chosen state stays visible; values other than 1 to 6
     * leave everything hidden.
     */
    public void setType(int type){
        if(isShowing()){
            this.type = type;
            llState1.setVisibility(View.GONE);
            llState2.setVisibility(View.GONE);
            llState3.setVisibility(View.GONE);
            llState4.setVisibility(View.GONE);
            llState5.setVisibility(View.GONE);
            tvState.setVisibility(View.GONE);
            tvState5RefreshFail.setVisibility(View.GONE);
            tvState5Refresh.setVisibility(View.INVISIBLE);
            if(type==1){
                llState1.setVisibility(View.VISIBLE);
                tvState1Download.setText(context.getResources().getString(R.string.升级)+"("+totalSize+")" );
                tvState1Content.setText(content);
                // For a forced update, the close view is hidden and its listener removed, so the
                // prompt can only lead to the download.
                if(isForceUpdate){
                    tvState1Close.setVisibility(View.GONE);
                    tvState1Close.setOnClickListener(null);
                }else {
                    tvState1Close.setVisibility(View.VISIBLE);
                    tvState1Close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads isForceUpdate at click time, so a later setData that turns
                            // forcing on gives a toast instead of onClose.
                            if(isForceUpdate){
                                ToastUtils.showToast(context,context.getString(R.string.不可取消));
                            }else {
                                if(blueToothUpdateListener!=null){
                                    blueToothUpdateListener.onClose();
                                }
                            }
                        }
                    });
                }
                tvState1Download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setType(2);
                    }
                });
            }else if(type ==2){
                llState2.setVisibility(View.VISIBLE);
                tvState.setVisibility(View.VISIBLE);
                tvState.setText(context.getResources().getString(R.string.更新时请保持设备在充电状态且勿将app退到后台));
                // A missing URL, as judged by StringUtils.StringNotNull, goes straight to the
                // error panel instead of starting a thread.
                if(!StringUtils.StringNotNull(downloadUrl)){
                    setType(5);
                }else {
                    // The final name is written only after a full download, since the thread saves
                    // to a "temp" name first, so finding it here means a complete earlier download
                    // and skips straight to install.
                    if(FileUtils.exist(SDCardUtils.XFUpdate()+"/"+StringUtils.getMD5String(downloadUrl))){
                        setType(3);
                    }else{
                        // Resets the text and ring so that a retry after an error does not start
                        // from the previous attempt's numbers.
                        setProgress(0,0);
                        download();
                    }
                }
            }else if (type ==3){
                llState3.setVisibility(View.VISIBLE);
                tvState.setVisibility(View.VISIBLE);
                tvState.setText(context.getResources().getString(R.string.更新时请保持设备在充电状态且勿将app退到后台));
                setInstallProgress(0);
                if(blueToothUpdateListener!=null){
                    // Builds the same path that was checked above and written by the download
                    // thread.
                    blueToothUpdateListener.onInstall(SDCardUtils.XFUpdate() +"/"+StringUtils.getMD5String(downloadUrl));
                }
            }else if(type==4){
                llState4.setVisibility(View.VISIBLE);
                if(blueToothUpdateListener!=null){
                    blueToothUpdateListener.onSuccess();
                }
            }else if(type==5){
                llState5.setVisibility(View.VISIBLE);
                // Same close rule as panel 1: a forced update removes every way out of the error
                // panel except refresh.
                if(isForceUpdate){
                    ivState5Close.setVisibility(View.GONE);
                    ivState5Close.setOnClickListener(null);
                }else {
                    ivState5Close.setVisibility(View.VISIBLE);
                    ivState5Close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(isForceUpdate){
                                ToastUtils.showToast(context,context.getString(R.string.不可取消));
                            }else {
                                if(blueToothUpdateListener!=null){
                                    blueToothUpdateListener.onClose();
                                }
                            }
                        }
                    });
                }
                tvState5Refresh.setVisibility(View.VISIBLE);
                // Refresh re-enters state 2, which checks for a stored file again before
                // downloading anew.
                tvState5Refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setType(2);
                    }
                });
            }else if(type==6){
                // Reuses panel 5 with the failure text; refresh stays INVISIBLE from the reset
                // above, so only the close icon is offered, and for a forced update nothing is.
                llState5.setVisibility(View.VISIBLE);
                tvState5RefreshFail.setVisibility(View.VISIBLE);
                if(isForceUpdate){
                    ivState5Close.setVisibility(View.GONE);
                    ivState5Close.setOnClickListener(null);
                }else {
                    ivState5Close.setVisibility(View.VISIBLE);
                    ivState5Close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(isForceUpdate){
                                ToastUtils.showToast(context,context.getString(R.string.不可取消));
                            }else {
                                if(blueToothUpdateListener!=null){
                                    blueToothUpdateListener.onClose();
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The highest percent already posted; a post happens only when the percent rises, so the main
     * thread gets at most about 100 progress posts per download.
     */
    int lastprogress = 0;
    /**
     * Bytes read so far in the current download, reset to 0 when the output file opens.
     */
    int count=0;

    private void download() {

        lastprogress = 0;


        // Network and file work stay on this thread, and every view change is posted to the main
        // looper, since views may only be touched there.
        new Thread(new Runnable(){
            public void run() {
                URL url = null;
                try {
                    url = new URL(downloadUrl);
                } catch (MalformedURLException e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable(){
                        public void run() {
                            setType(5);
                        }
                    });
                    return;
                }

                // The target folder must already exist; the thread does not create it and instead
                // shows the error panel.
                File file = new File(SDCardUtils.XFUpdate());
                if (!file.exists()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            setType(5);
                        }
                    });
                }else {
                    HttpURLConnection conn = null;
                    InputStream is = null;
                    int length = 0;
                    try {
                        conn = (HttpURLConnection) url.openConnection();
                        conn.connect();
                        // getContentLength gives -1 when the server sends no length; then progress
                        // is negative, never exceeds lastprogress, and no progress is posted.
                        length = conn.getContentLength();
                        is = conn.getInputStream();
                    } catch (IOException e) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                setType(5);
                            }
                        });
                        return;
                    }

                    // Writing to the "temp" name keeps a partial file from matching the final name
                    // checked in state 2.
                    File apkFile = new File(SDCardUtils.XFUpdate(), StringUtils.getMD5String(downloadUrl)+"temp");
                    try (FileOutputStream fos = new FileOutputStream(apkFile)) {
                        count = 0;
                        byte[] buf = new byte[1024];
                        for (;;) {
                            int numread = is.read(buf);
                            // The end of the stream (-1) adds nothing.
                            count += Math.max(numread, 0);
                            // Float division, then truncation; for example, 51200 of 102400 bytes
                            // gives 50, and 1023 of 102400 gives 0.
                            int progress = (int) (((float) count / length) * 100);
                            if (lastprogress < progress) {
                                lastprogress = progress;
                                // The main thread shows the values of this moment, not the
                                // counters that this thread goes on changing.
                                final int shownCount = count, shownProgress = progress;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        setProgress(shownCount, shownProgress);
                                    }
                                });

                            }
                            // 下载完成
                            if (numread <= 0) {
                                // The completed file is copied to the final name and the temp file
                                // removed before the install state is posted, so onInstall
                                // receives the finished file.
                                FileUtils.copyFile(SDCardUtils.XFUpdate()+"/"+StringUtils.getMD5String(downloadUrl)+"temp",SDCardUtils.XFUpdate()+"/"+StringUtils.getMD5String(downloadUrl));
                                FileUtils.delete(SDCardUtils.XFUpdate()+"/"+StringUtils.getMD5String(downloadUrl)+"temp");
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        setType(3);
                                    }
                                });
                                break;
                            }
                            // 写入文件
                            fos.write(buf, 0, numread);
                        }
                    }catch (FileNotFoundException e) {
                        // Raised when the temp file cannot be opened for writing, for example when
                        // the folder cannot be written to.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                setType(5);
                            }
                        });
                    }catch (IOException e) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                setType(5);
                            }
                        });
                    } finally {
                        try {
                            is.close();
                        } catch (IOException e) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    setType(5);
                                }
                            });
                        }
                    }
                }
            }
        }).start();

    }

    /**
     * On success this sets the shared static NotificationUtils.isNoShow flag and clears all
     * notifications; every exception from showing is swallowed, so a failed show leaves the flag
     * unchanged.
     */
    @Override
    public void show() {
        // Notifications are held back only once the dialog shows.
        try{
           super.show();
           NotificationUtils.isNoShow = true;
           NotificationUtils.RemoveNotificationAll(context);
       }catch(IllegalArgumentException e){
       }catch (RuntimeException e){
        }catch (Exception e){
        }
    }

    @Override
    public void dismiss() {
        try{
            super.dismiss();
        }catch(IllegalArgumentException e){
        }catch (RuntimeException e){
        }catch (Exception e){
        }
        // Outside the try, so the flag is reset even when super.dismiss() throws.
        NotificationUtils.isNoShow = false;
    }
}
