// Stand-in for Alibaba Cloud push SDK (com.alibaba.sdk.android.push.notification.CPushMessage): a
// custom (pass-through) message as handed to MessageReceiver.onMessage.
package com.alibaba.sdk.android.push.notification;

public class CPushMessage {
    private final String content;

    public CPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
