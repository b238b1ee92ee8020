/*
 * Posts and removes status-bar notifications through the system NotificationManager. A post builds
 * an auto-cancelling notification, picks sound and vibration from per-user stored settings, and
 * wraps the caller's intent in a PendingIntent that opens an activity. Notifications are keyed by
 * tag with id 0, so posting again with the same tag replaces the earlier one, and
 * RemoveNotification with that tag clears it.
 */
package prirelin.zhihufu.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

import prirelin.zhihufu.R;
import prirelin.zhihufu.common.SaleUserIDTooth;

/**
 * 通知栏推送
 */
public class NotificationUtils {

    /**
     * Shared across the process; while true, notifyNewMessage returns at once and posts nothing.
     */
    public static boolean isNoShow = false;// 是否不显示

    public static void notifyNewMessage(Context context, String icontitle, String Content, String Ticker, Intent intent,
                                        String tag, boolean Ongoing) {
        // Number 0 leaves the badge count unset.
        notifyNewMessage(context, icontitle, Content, Ticker, intent, tag, Ongoing, 0);
    }

    public static void notifyNewMessage(Context context, String icontitle, String Content, String Ticker, Intent intent,
                                        String tag, boolean Ongoing, int Number) {
        if (isNoShow)
            return;
        // Only OutOfMemoryError is caught here, so other runtime exceptions, such as one from a
        // null intent, reach the caller.
        try {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)//
                    .setContentTitle(icontitle)
                    .setContentText(Content)//
                    .setTicker(Ticker)//
                    .setWhen(System.currentTimeMillis())//
                    .setAutoCancel(true)//
                    .setOngoing(Ongoing)// 是否可以删除
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

            if (Number > 0)
                mBuilder.setNumber(Number);

            // 读取声音震动设置
            boolean isSound = (boolean) SPUtils.get(context, "messagenewsy" + SaleUserIDTooth.getSaleUserId(context), true);
            boolean isVibrate = (boolean) SPUtils.get(context, "messagenewzd" + SaleUserIDTooth.getSaleUserId(context), true);

            // Both settings default to true when unset and are keyed by the current user id, so
            // each account keeps its own choice. With both false, no defaults are set and the
            // notification is silent.
            if (isSound && isVibrate)
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);// 设置声音和震动
            else if (isSound)
                mBuilder.setDefaults(Notification.DEFAULT_SOUND);// 设置声音
            else if (isVibrate)
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);// 设置震动

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            } else {
                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            }
            // The caller's intent is changed in place: its flags are replaced, and NEW_TASK lets
            // the activity start from a non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A random request code usually gives each post its own PendingIntent, and
            // FLAG_CANCEL_CURRENT drops any earlier matching one, so each notification keeps its
            // own intent extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    new Random().nextInt(), intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(pendingIntent);

            Notification notification = mBuilder.build();

            notificationManager.notify(tag, 0,
                    notification);
        } catch (OutOfMemoryError e) {

        }
    }

    /**
     * 清除通知栏指定Tag值的通知
     *
     * @param context
     */
    public static void RemoveNotification(Context context, String Tag) {
        RemoveNotification(context, Tag, 0);
    }

    /**
     * 清除通知栏指定Tag值的通知
     *
     * @param context
     */
    public static void RemoveNotification(Context context, String Tag, int Id) {
        try {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id must match the one used at post time; notifyNewMessage always uses 0.
            mNotificationManager.cancel(Tag, Id);
        } catch (Exception e) {
        }
    }

    /**
     * 清除所有Tag值的通知
     *
     * @param context
     */
    public static void RemoveNotificationAll(Context context) {
        try {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        } catch (Exception e) {
        }
    }
}
