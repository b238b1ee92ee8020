package prirelin.zhihufulib.update;

/**
 * 蓝牙固件升级结果：success 设备确认执行新固件（随后重启），restart 升级中设备断开（需重启设备），
 * fail 出错或超时（可重试），progress 已发送的百分比。回调在主线程。
 */
public interface BlueToothUpdateUtilsListener {
    void success();

    void restart();

    void fail();

    void progress(int progress);
}
