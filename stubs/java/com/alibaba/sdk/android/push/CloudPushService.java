// Stand-in for Alibaba Cloud push SDK (com.alibaba.sdk.android.push.CloudPushService): the members
// the app calls. The implementation is in noonesdk.PushServiceFactory.
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    void register(Context context, CommonCallback callback);

    void bindAccount(String account, CommonCallback callback);

    void unbindAccount(CommonCallback callback);
}
