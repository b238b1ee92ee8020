package prirelin.zhihufulib.ovcamera;

import java.io.File;

import prirelin.zhihufu.utils.SDCardUtils;

/**
 * 相机拍照文件目录
 */
public class ZHFFileUtils {

    /**
     * 拍照临时存放目录, CameraUtils.takePicture writes name + "rgb" and name + "pl" here.
     *
     * @return "/ZhiHuFu/temp/", with the trailing "/" so callers append the file name directly
     */
    public static String ZHFTemp() {
        // Same root and fallback as SDCardUtils; mkdirs builds the whole chain.
        File file = new File(SDCardUtils.getSDPath() + "ZhiHuFu", "temp");
        if (!file.exists()) {
            file.mkdirs();
        }

        return file.toString() + "/";
    }
}
