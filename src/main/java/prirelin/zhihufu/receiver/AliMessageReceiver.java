/*
 * Handles custom push messages: when a user is signed in and not already marked as forced offline,
 * it parses the JSON payload and sends the app back to login for the forced-offline message types.
 * The stored XFIsXiaXian flag is checked before parsing and set when such a message arrives. Later
 * messages of these types are therefore ignored while the flag stays set.
 */
package prirelin.zhihufu.receiver;

import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

import org.json.JSONObject;

import prirelin.zhihufu.activity.ActivityLogin;
import prirelin.zhihufu.common.BaseActivityManager;
import prirelin.zhihufu.common.SaleUserIDTooth;
import prirelin.zhihufu.utils.SPUtils;

/**
 * 阿里消息监听
 */
public class AliMessageReceiver extends MessageReceiver {

    /**
     * 推送通知的回调方法
     *
     * @param context
     * @param title
     * @param summary
     * @param extraMap
     */
    @Override
    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        super.onNotification(context, title, summary, extraMap);

    }

    /**
     * 自定义消息
     *
     * @param context
     * @param cPushMessage
     */
    @Override
    protected void onMessage(Context context, CPushMessage cPushMessage) {
        super.onMessage(context, cPushMessage);

        if (cPushMessage == null)
            return;
        if (cPushMessage.getContent() == null)
            return;
        // 判断是否有用户登录
        if (!SaleUserIDTooth.Login(context))
            return;
        // 判断是否已经被踢下线
        boolean IsXiaXian = (boolean) SPUtils.get(context, "XFIsXiaXian", false);
        if (IsXiaXian)
            return;

        try {
            String messageString = cPushMessage.getContent();
            JSONObject jobj = new JSONObject(messageString);
            // A missing or non-numeric MessageType, or malformed JSON, throws and is swallowed by
            // the catch, so the message is ignored.
            int messageType = Integer.parseInt(jobj.getString("MessageType"));
            // Types -1 and -2 follow the same path: set the flag, clear the tracked activities,
            // then open the login screen with the flag as an extra; any other type is ignored.
            if (messageType == -1) {
                SPUtils.put(context, "XFIsXiaXian", true);
                BaseActivityManager.clearActivity(null);
                Intent skiplogin = new Intent(context, ActivityLogin.class);
                // NEW_TASK is required because the receiver's context is not an activity.
                skiplogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                skiplogin.putExtra("XFIsXiaXian", true);
                context.startActivity(skiplogin);
            } else if (messageType == -2) {
                SPUtils.put(context, "XFIsXiaXian", true);
                BaseActivityManager.clearActivity(null);
                Intent skiplogin = new Intent(context, ActivityLogin.class);
                skiplogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                skiplogin.putExtra("XFIsXiaXian", true);
                context.startActivity(skiplogin);
            }

        } catch (Exception e) {
        }
    }
}
