/*
 * Static registry of BaseActivity instances: BaseActivity.onCreate adds each one, onDestroy
 * removes it, and onResume stores the latest in baseInActivity. Helpers check for or finish
 * activities by class, finish all but one, test whether the app process is in the foreground, and
 * apply the language choice stored through SPUtils under SystemLanguageType. The list is a plain
 * ArrayList that the activity lifecycle callbacks change.
 */
package prirelin.zhihufu.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import prirelin.zhihufu.utils.SPUtils;

public class BaseActivityManager {
    public static BaseActivity baseInActivity = null;//当前激活的Activity
    /**
     * Entries may already be finishing, so the lookups below skip those with isFinishing.
     */
    public static ArrayList<BaseActivity> baseActivities = new ArrayList<>();

    public static final boolean FORMALENVIRONMENT = true;//发布
    public static final String PlatForm = "Prirelin-Android-B";

    public static void addActivity(BaseActivity baseActivity) {
        baseActivities.add(baseActivity);
    }

    public static void removeActivity(BaseActivity baseActivity) {
        if (baseActivities.contains(baseActivity)) {
            baseActivities.remove(baseActivity);
        }
    }

    /**
     * Compares class names as strings and ignores activities that are finishing; any exception
     * gives false.
     */
    public static boolean hasBaseActivity(Class<?> activityClass) {
        try {
            for (BaseActivity baseA : baseActivities) {
                if (baseA != null && !baseA.isFinishing() && baseA.getClass().toString().equals(activityClass.toString())) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Finishes only the first live instance of exactly that class, since subclasses fail the ==
     * test, then returns at once so removing from the list cannot disturb the running iterator.
     */
    public static void KillActivity(Class<?> activityClass) {
        try {
            for (BaseActivity baseA : baseActivities) {
                if (baseA != null && !baseA.isFinishing() && baseA.getClass() == activityClass) {
                    baseA.finish();
                    baseActivities.remove(baseA);
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finishes every other live activity and then empties the whole list, so nowActivity drops out
     * of the registry even though it stays open; the later onDestroy removals find nothing to
     * remove.
     */
    public static void clearActivity(BaseActivity nowActivity) {
        for (BaseActivity baseA : baseActivities) {
            if (baseA != null && baseA != nowActivity && !baseA.isFinishing()) {
                baseA.finish();
            }
        }
        baseActivities.clear();
    }

    /**
     * 传入Context 判断APP是否在前台
     */
    public static boolean isAppRunningForeground(Context appContext) {
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // The app's own process must be the one in the foreground; the list may be null.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (appContext.getPackageName().equals(process.processName)
                        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns 1, meaning follow the system locale, when nothing is stored; the cast needs
     * SPUtils.get to give back an Integer.
     */
    public static int getLanguageType(Context context) {
        return (int) SPUtils.get(context, "SystemLanguageType", 1);
    }

    /**
     * Maps the stored type to a locale: 1 is the system default, 2 zh, 3 en and 4 ko, and any
     * other value keeps the initial zh. It writes the locale into the context's resource
     * configuration through updateConfiguration, and any failure is ignored, leaving the locale as
     * it was.
     */
    public static void setLanguageType(Context context) {
        try {
            Resources resources = context.getResources();
            Locale refreshLocale = new Locale("zh");
            switch (getLanguageType(context)) {
                case 1:
                    //获取系统当前的语言模式
                    refreshLocale = Locale.getDefault();
                    break;
                case 2:
                    refreshLocale = new Locale("zh");
                    break;
                case 3:
                    refreshLocale = new Locale("en");
                    break;
                case 4:
                    refreshLocale = new Locale("ko");
                    break;
                default:
                    break;
            }
            DisplayMetrics dm = resources.getDisplayMetrics();
            //把选中的语言设置到资源配置
            Configuration config = resources.getConfiguration();
            config.locale = refreshLocale;
            resources.updateConfiguration(config, dm);
        } catch (Exception e) {
        }
    }

    long serialVersionUID = 20L;

}
