/*
 * Static lookups of app and device facts through a Context; package-manager lookup failures become
 * 0 or null instead of exceptions.
 */
package prirelin.zhihufu.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import prirelin.zhihufu.common.BaseActivityManager;

/**
 * 应用信息
 */
public class AppUtils {

    private AppUtils() {
        // Only static helpers live here, so constructing an instance, even by reflection, fails.
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * 当前界面语言(如 "zh" "en" "ko")。先按 SystemLanguageType 设置这个 context 的资源,
     * 和 BaseActivity 的做法一致, 再读资源的 locale。
     */
    public static String getLanguage(Context context) {
        BaseActivityManager.setLanguageType(context);
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * 已安装的 versionCode, 取不到时为 0
     */
    public static int getVersionCode(Context context) {
        try {
            // Flags 0 fetches only the basic package info, which is enough to read versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * 设备标识(ANDROID_ID)
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * application 下 meta-data 的字符串值, 没有时为 null
     */
    public static String getAppMetaString(Context context, String metaKey) {
        try {
            // GET_META_DATA is required; without it metaData is left null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getString also returns null when the key exists but holds a non-string value.
            return info.metaData == null ? null : info.metaData.getString(metaKey);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
