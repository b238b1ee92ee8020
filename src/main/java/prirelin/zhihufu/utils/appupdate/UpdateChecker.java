/*
 * Runs one APK update at a time. startUpdate either reinstalls a package that was downloaded
 * before, or posts an ongoing notification and starts an UpdateDownload. That download reports
 * back through updateNotificationProgress, updateCancel and updateFinish, which refresh
 * notification id 1, call the optional listeners and drive the PromptUpdate handed to startUpdate.
 * The static isDownload flag blocks a second start while a download runs. The name of the last
 * finished package is stored under the updateApkName preference so that a later call can install
 * it without downloading it again.
 */
package prirelin.zhihufu.utils.appupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.io.File;

import prirelin.zhihufu.R;
import prirelin.zhihufu.utils.NotificationUtils;
import prirelin.zhihufu.utils.SDCardUtils;
import prirelin.zhihufu.utils.SPUtils;

public class UpdateChecker {

    int mUpdatingIconId = android.R.drawable.stat_sys_download;
    int mUpdateFinishIconId = android.R.drawable.stat_sys_download_done;
    OnUpdateFinishListener mOnUpdateFinishListener;
    OnUpdateCancelListener mOnUpdateCancelListener;
    NotificationManager mNotificationManager;
    NotificationCompat.Builder mBuilder;
    /**
     * UpdateDownload also clears this flag in its worker's finally block; it is set here before
     * the download thread starts.
     */
    static boolean isDownload = false;


    public static UpdateChecker getInstance() {
        // Holder idiom: INSTANCE is created when UpdateCheckerHolder is first loaded, which
        // happens on the first call here.
        return UpdateCheckerHolder.INSTANCE;
    }


    public void startUpdate(Context context, String downloadUrl, String apkName, int updatingIconId, int updateFinishIconId, PromptUpdate promptUpdate) {
        // An icon id of 0 keeps the current icon, which is stat_sys_download or
        // stat_sys_download_done by default.
        if (updatingIconId != 0) {
            mUpdatingIconId = updatingIconId;
        }
        if (updateFinishIconId != 0) {
            mUpdateFinishIconId = updateFinishIconId;
        }
        startUpdate(context, downloadUrl, apkName, promptUpdate);
    }


    public void startUpdate(Context context, String downloadUrl, String apkName, PromptUpdate promptUpdate) {
        if (isDownload) return;
        // When the saved name matches, installApk is tried first; it returns false when the file
        // is missing or launching the installer throws, and the code then falls through to a fresh
        // download.
        if (((String) SPUtils.get(context, "updateApkName", "")).equals(apkName)) {
            if (installApk(context, apkName)) {
                return;
            }
        }
        isDownload = true;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setTicker(context.getResources().getString(R.string.app_name) + "开始下载更新")
                .setSmallIcon(mUpdatingIconId)
                .setContentIntent(getDefalutIntent(context, 1073741856))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentTitle(context.getResources().getString(R.string.app_name) + "更新(0%)")
                .setPriority(Notification.PRIORITY_LOW)
                .setOngoing(true);


        Notification notification = mBuilder.build();
        // Id 1 is reused by updateNotificationProgress, so each update replaces this notification
        // instead of adding one.
        mNotificationManager.notify(1, notification);
        // This is stored before the download starts because the progress, cancel and finish
        // callbacks all call into it.
        this.promptUpdate = promptUpdate;
        // UpdateDownload builds its Handler on this thread, so the callbacks below run here; the
        // calling thread therefore needs a Looper.
        UpdateDownload updateDownload = new UpdateDownload(downloadUrl, apkName, context);
        updateDownload.start();
    }

    public interface OnUpdateFinishListener {
        public abstract void onFinish();
    }

    public interface OnUpdateCancelListener {
        public abstract void onCancel(int reason);
    }

    public void setOnUpdateFinishListener(OnUpdateFinishListener pOnUpdateFinishListener) {
        mOnUpdateFinishListener = pOnUpdateFinishListener;
    }


    public void setOnUpdateCancelListener(OnUpdateCancelListener pOnUpdateCancelListener) {
        mOnUpdateCancelListener = pOnUpdateCancelListener;
    }

    protected void updateNotificationProgress(Context context, int progress) {
        isDownload = true;
        // Clearing the defaults stops the start sound from replaying on every progress refresh.
        mBuilder.setProgress(100, progress, false).setDefaults(0);
        mBuilder.setContentTitle(context.getResources().getString(R.string.app_name) + "更新(" + progress + "%)");
        Notification notification = mBuilder.build();
        mNotificationManager.notify(1, notification);
        promptUpdate.setESProgress(progress);
    }

    protected void updateCancel(int reason) {
        isDownload = false;
        if (mOnUpdateCancelListener != null) {
            mOnUpdateCancelListener.onCancel(reason);
        }
        mNotificationManager.cancelAll();
        // State 2 hides the dialog's bar and ends the type-1 lock on its dismiss action.
        promptUpdate.setESState(2);
    }

    PromptUpdate promptUpdate;

    protected void updateFinish(Context context, String apkPath) {
        isDownload = false;
        if (mOnUpdateFinishListener != null) {
            mOnUpdateFinishListener.onFinish();
        }
        // The name is saved so that the next startUpdate with the same name can call installApk
        // instead of downloading again.
        SPUtils.put(context, "updateApkName", apkPath);
        mNotificationManager.cancelAll();
        installApk(context, apkPath);
        NotificationUtils.RemoveNotificationAll(context);
        promptUpdate.setESState(0);
    }


    private PendingIntent getDefalutIntent(Context context, int flags) {
        // A broadcast with an empty Intent and request code 1, used as the notification's content
        // intent.
        return PendingIntent.getBroadcast(context, 1, new Intent(), flags);
    }

    /**
     * 安装apk
     */
    private boolean installApk(Context context, String apkPath) {
        boolean isInstall = false;
        // apkPath is a file name resolved under the update directory, the same directory
        // UpdateDownload writes to.
        File file = new File(SDCardUtils.XFUpdate(), apkPath);
        try {
            if (file.exists()) {
                Intent intent = new Intent();
                // 执行动作
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                // 执行的数据类型
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                context.startActivity(intent);
                isInstall = true;
            }
        } catch (Exception e) {
            // A file that exists but cannot be launched is deleted, so the next startUpdate
            // downloads it again.
            if (file.exists()) file.delete();
        }
        return isInstall;
    }

    static class UpdateCheckerHolder {
        static UpdateChecker INSTANCE = new UpdateChecker();
    }

}
