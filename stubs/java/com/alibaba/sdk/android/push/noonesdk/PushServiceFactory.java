// Stand-in for Alibaba Cloud push SDK (com.alibaba.sdk.android.push.noonesdk.PushServiceFactory):
// one in-process push service. register, bindAccount and unbindAccount answer success through
// their callbacks and keep the device id and bound account; no network. Messages reach the app's
// MessageReceiver as broadcasts (see MessageReceiver.deliverMessage).
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public class PushServiceFactory {
    private static final LocalPushService service = new LocalPushService();

    public static void init(Context context) {
        service.context = context;
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }

    static class LocalPushService implements CloudPushService {
        Context context;
        String deviceId;
        String account;

        @Override
        public void register(Context context, CommonCallback callback) {
            // like the real service, it works only after PushServiceFactory.init
            if (this.context == null) {
                callback.onFailed("NOT_INITIALIZED", "PushServiceFactory.init was not called");
                return;
            }
            if (deviceId == null)
                deviceId = UUID.randomUUID().toString().replace("-", "");
            callback.onSuccess(deviceId);
        }

        @Override
        public void bindAccount(String account, CommonCallback callback) {
            this.account = account;
            callback.onSuccess(account);
        }

        @Override
        public void unbindAccount(CommonCallback callback) {
            account = null;
            callback.onSuccess("");
        }
    }
}
