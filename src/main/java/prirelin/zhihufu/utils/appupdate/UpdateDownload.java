/*
 * Downloads an APK on a background thread into a temp file in the update directory and reports to
 * UpdateChecker through a Handler bound to the thread that built this object. Progress, failure
 * and completion are sent as messages. On completion the temp file is copied to its final name,
 * the temp copy is deleted and the name is handed to updateFinish. Every failure path reports
 * reason -1 through updateCancel. lastprogress starts at 0 for each new instance and start() does
 * not reset it.
 */
package prirelin.zhihufu.utils.appupdate;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import prirelin.zhihufu.utils.FileUtils;
import prirelin.zhihufu.utils.SDCardUtils;

public class UpdateDownload {
    Context context;
    String downloadUrl;
    String apkName;

    public UpdateDownload(String downloadUrl, String apkName, Context context) {
        this.downloadUrl = downloadUrl;
        this.apkName = apkName;
        this.context = context;
    }

    int MSG_DOWNLOAD_DONE = 0;
    int MSG_DOWNLOAD_CANCEL = 1;
    int MSG_UPDATE_PROGRESS = 2;
    /**
     * This is the highest percentage already sent; only a larger value produces a new progress
     * message.
     */
    int lastprogress = 0;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so handleMessage
     * runs there rather than on the download thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_DOWNLOAD_DONE) {
                // The data reaches its final name only here, after the stream ended, so a partial
                // download is never written under apkName.
                FileUtils.copyFile(SDCardUtils.XFUpdate() + "/" + apkName + "temp"
                        , SDCardUtils.XFUpdate() + "/" + apkName);
                FileUtils.delete(SDCardUtils.XFUpdate() + "/" + apkName + "temp");
                UpdateChecker.getInstance().updateFinish(context, apkName);
            } else if (msg.what == MSG_DOWNLOAD_CANCEL) {
                // msg.obj carries the reason; every sender in this class uses -1.
                UpdateChecker.getInstance().updateCancel((int) msg.obj);
            } else if (msg.what == MSG_UPDATE_PROGRESS) {
                UpdateChecker.getInstance().updateNotificationProgress(context, (int) msg.obj);
            }
        }
    };

    public void start() {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                URL url = null;
                try {
                    url = new URL(downloadUrl);
                } catch (MalformedURLException e1) {
                    Message msg = handler.obtainMessage(MSG_DOWNLOAD_CANCEL, -1);
                    msg.sendToTarget();
                    return;
                }
                // The update directory must already exist; this thread does not create it.
                File file = new File(SDCardUtils.XFUpdate());
                if (!file.exists()) {
                    Message msg = handler.obtainMessage(MSG_DOWNLOAD_CANCEL, -1);
                    msg.sendToTarget();
                    return;
                }

                if (apkName == null) {
                    Message msg = handler.obtainMessage(MSG_DOWNLOAD_CANCEL, -1);
                    msg.sendToTarget();
                    return;
                }
                InputStream is = null;
                int length;
                try {
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    conn.connect();

                    // getContentLength() returns -1 when the server sends no length; progress then
                    // comes out negative, never exceeds lastprogress, and no progress message is
                    // sent.
                    length = conn.getContentLength();
                    is = conn.getInputStream();

                } catch (IOException e) {
                    Message msg = handler.obtainMessage(MSG_DOWNLOAD_CANCEL, -1);
                    msg.sendToTarget();
                    return;
                }
                FileOutputStream fos = null;
                File apkFile = new File(SDCardUtils.XFUpdate(), apkName + "temp");
                try {
                    fos = new FileOutputStream(apkFile);
                    int count = 0;
                    byte[] buf = new byte[1024];
                    while (true) {
                        int numread = is.read(buf);
                        // The end of the stream (-1) adds nothing.
                        count += Math.max(numread, 0);
                        // Example: 524288 of 1048576 bytes gives (int)(0.5 * 100) = 50.
                        int progress = (int) (((float) count / length) * 100);
                        if (lastprogress < progress) {
                            lastprogress = progress;
                            // This drops any queued progress message that has not been handled
                            // yet, so the handler's thread only processes the newest value.
                            handler.removeMessages(MSG_UPDATE_PROGRESS);
                            Message msg = handler.obtainMessage(MSG_UPDATE_PROGRESS, progress);
                            msg.sendToTarget();
                        }
                        // 下载结束
                        if (numread <= 0) {
                            // The end-of-stream read adds no bytes, so no new progress is sent on
                            // this pass; DONE is queued after the last progress message and is
                            // handled after it.
                            handler.sendEmptyMessage(MSG_DOWNLOAD_DONE);
                            break;
                        }
                        fos.write(buf, 0, numread);
                    }
                } catch (FileNotFoundException e) {
                    Message msg = handler.obtainMessage(MSG_DOWNLOAD_CANCEL, -1);
                    msg.sendToTarget();
                } catch (IOException e) {
                    Message msg = handler.obtainMessage(MSG_DOWNLOAD_CANCEL, -1);
                    msg.sendToTarget();
                }
                finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                        // is cannot be null here, because a failed connection returns before this
                        // try.
                        is.close();
                    } catch (IOException e) {
                        Message msg = handler.obtainMessage(MSG_DOWNLOAD_CANCEL, -1);
                        msg.sendToTarget();
                    }
                    // This runs on the download thread, possibly before the handler has processed
                    // DONE or the cancel, so isDownload can already be false while the copy and
                    // install are still pending.
                    UpdateChecker.isDownload = false;
                }
            }
        };
        new Thread(runnable).start();
    }

}
