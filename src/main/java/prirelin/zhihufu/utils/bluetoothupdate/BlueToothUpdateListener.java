/*
 * Callbacks through which the update dialog reports install, success and close.
 */
package prirelin.zhihufu.utils.bluetoothupdate;

public interface BlueToothUpdateListener {
        void onSuccess();
        void onFail();
        void onInstall(String path);
        void onClose();
}
