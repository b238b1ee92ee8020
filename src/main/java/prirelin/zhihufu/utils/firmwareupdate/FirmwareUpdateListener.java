/*
 * Events the firmware update dialog reports: close, hotspot connect, install, accept, progress,
 * success and failure.
 */
package prirelin.zhihufu.utils.firmwareupdate;

public interface FirmwareUpdateListener {

    void onClose();

    void onConnectAP();

    void onInstall(String ip, int port);

    void onAccept();

    void progress(int percent);

    void onSuccess();

    void onFail();
}
