/*
 * Callbacks from the firmware transfer session: a numbered status, and a progress percent.
 */
package prirelin.zhihufu.utils.firmwareupdate;

public interface FirmwareTcpListener {
    /**
     * status 1：服务创建成功，2发送成功，3安装成功，其他：安装失败
     * @param status
     */
    void status(int status);

    void progress(int percent);
}
