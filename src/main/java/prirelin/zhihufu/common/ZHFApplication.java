/*
 * Runs once at process start. It prepares the Bluetooth helper first, then starts the push service
 * and registers this device, storing a boolean in shared preferences that records whether
 * registration succeeded.
 */
package prirelin.zhihufu.common;

import android.app.Application;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import prirelin.zhihufu.utils.SPUtils;
import prirelin.zhihufulib.bluetooth.ZHFBlueToothUtils;

/**
 * 进程启动时初始化蓝牙和阿里云推送。
 */
public class ZHFApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 必须先于任何蓝牙调用(ActivityWelcome 一开始就用)
        ZHFBlueToothUtils.init(this);
        initCloudChannel();
    }

    /**
     * 注册推送。结果记在 "getalipushkey": SaleUserIDTooth.AliPushUpdate 每次 onResume 都读,
     * 没注册成功时会注销并退出。
     */
    private void initCloudChannel() {
        PushServiceFactory.init(this);
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        // The outcome arrives through this callback, not during onCreate; until it does, the
        // stored flag keeps whatever value an earlier run left.
        pushService.register(this, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                SPUtils.put(ZHFApplication.this, "getalipushkey", true);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                // A failure writes false explicitly instead of leaving the key unset.
                SPUtils.put(ZHFApplication.this, "getalipushkey", false);
            }
        });
    }
}
