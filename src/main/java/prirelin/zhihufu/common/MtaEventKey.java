/*
 * Holds event-key string constants, each a short code such as "M1" or "C5", named after the user
 * action it records.
 */
package prirelin.zhihufu.common;

public class MtaEventKey {
    public static final String 打开了测肤拍照摄像头 = "M2";
    public static final String 点击开始检测按钮 = "M1";
    public static final String 在检测时切换到真皮层 ="C1";
    public static final String 打开了检测结果页 = "C2";
    public static final String 在分析结果里点击了查看图像按钮 = "C3";
    public static final String 在分析结果里点击了产品推荐按钮 = "C4";
    public static final String 确认放弃保存检测结果在询问框里点了是否放弃保存检测结果时点了确认键="C5";
}
