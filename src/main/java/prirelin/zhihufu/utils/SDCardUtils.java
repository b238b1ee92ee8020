/*
 * Resolves app storage folders: external storage when it is mounted, otherwise a fixed path under
 * the app's internal data directory. Each folder getter creates its directories on every call
 * before returning the path. The class has only static members, and its constructor throws to
 * block instances.
 */
package prirelin.zhihufu.utils;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;

/**
 * sd卡相关辅助类
 *
 */
public class SDCardUtils {

    private SDCardUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * 判断SDCard是否可用
     *
     * @return
     */
    public static boolean isSDCardEnable() {

        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    }


    /**
     * 获取SD卡路径
     *
     * @return
     */
    public static String getSDCardPath() {

        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

    }

    @SuppressLint("SdCardPath")
    public static String getSDPath() {

        if (isSDCardEnable()) {

            return getSDCardPath();

        } else {

            return "/data/data/prirelin.zhihufu/";

        }
    }

    /**
     * 系统图片目录
     *
     * @return "/ZhiHuFu/image/"
     */
    public static String XFPhoto() {
        // mkdirs creates the app folder and any missing parents, so the subfolder then needs only
        // mkdir. The path is returned whether or not the directories could be created.
        File appDir = new File(getSDPath() + "ZhiHuFu");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }

        File file = new File(appDir, "image");
        if (!file.exists()) {
            file.mkdir();
        }

        // XFPhoto and XFTuPian return paths ending in '/', while XFCameraTemp and XFUpdate do not,
        // so callers must add the separator for those two.
        return file.toString() + "/";
    }

    /**
     * 系统拍照临时存放目录
     *
     * @return "/ZhiHuFu/cameratemp"
     */
    public static String XFCameraTemp() {
        File appDir = new File(getSDPath() + "ZhiHuFu");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }

        File file = new File(appDir, "cameratemp");
        if (!file.exists()) {
            file.mkdir();
        }

        return file.toString();
    }

    /**
     * 系统缓存图片目录
     *
     * @return "/ZhiHuFu/图片/"
     */
    public static String XFTuPian() {
        File appDir = new File(getSDPath() + "ZhiHuFu");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }

        File file图片 = new File(appDir, "图片");
        if (!file图片.exists()) {
            file图片.mkdir();
        }

        return file图片.toString() + "/";
    }


    /**
     * 系统更新APK存放路径
     *
     * @return
     */
    public static String XFUpdate() {
        File appDir = new File(getSDPath() + "ZhiHuFu");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }

        File file = new File(appDir, "update");
        if (!file.exists()) {
            file.mkdir();
        }

        return file.toString();
    }

}
