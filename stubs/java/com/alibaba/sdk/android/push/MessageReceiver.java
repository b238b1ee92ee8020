// Stand-in for Alibaba Cloud push SDK (com.alibaba.sdk.android.push.MessageReceiver): a
// BroadcastReceiver for the push action. A broadcast with action ACTION_RECEIVE carries either a
// custom message (extra EXTRA_CONTENT -> onMessage) or, when EXTRA_TYPE is TYPE_NOTIFICATION, a
// notification (EXTRA_TITLE, EXTRA_SUMMARY, other String extras as the extra map -> onNotification).
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.HashMap;
import java.util.Map;

public class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.alibaba.sdk.android.push.RECEIVE";
    public static final String EXTRA_TYPE = "type";
    public static final String TYPE_NOTIFICATION = "notification";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SUMMARY = "summary";

    /**
     * Delivers a custom message to the app's registered receiver, as the push service does: a
     * broadcast to this package with the message content as an extra.
     */
    public static void deliverMessage(Context context, String content) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_CONTENT, content);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction()))
            return;
        if (TYPE_NOTIFICATION.equals(intent.getStringExtra(EXTRA_TYPE))) {
            Map<String, String> extraMap = new HashMap<String, String>();
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String && !key.equals(EXTRA_TYPE) && !key.equals(EXTRA_TITLE) && !key.equals(EXTRA_SUMMARY))
                    extraMap.put(key, (String) value);
            }
            onNotification(context, intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_SUMMARY), extraMap);
        } else {
            onMessage(context, new CPushMessage(intent.getStringExtra(EXTRA_CONTENT)));
        }
    }

    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
    }

    protected void onMessage(Context context, CPushMessage cPushMessage) {
    }
}
