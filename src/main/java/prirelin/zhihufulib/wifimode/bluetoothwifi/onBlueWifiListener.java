package prirelin.zhihufulib.wifimode.bluetoothwifi;

/**
 * BlueWifiUtils 的回调. onBackFinish comes on the main thread; the others come on a worker thread.
 */
public interface onBlueWifiListener {
    /**
     * AP 模式: true once the phone is on the device's hotspot, false when the device did not switch
     * to AP.
     */
    void onConnectAPState(boolean status);

    /**
     * STA 模式: the device is on the phone's Wi-Fi at this address.
     */
    void onConnectSTASuccess(String ip);

    /**
     * STA 模式: a password for ssid is needed. lastPassword is the one that failed, empty on the
     * first ask; isError means the Wi-Fi link itself failed (no answer, or the phone is off Wi-Fi).
     */
    void onConnectSTA(String ssid, String lastPassword, boolean isError);

    /**
     * The device is to be reached through its hotspot: ask the user to confirm AP mode.
     */
    void onConnectAPModel();

    /**
     * The device opened its hotspot but the phone could not join it.
     */
    void onConnecAPFail();

    /**
     * The device did not answer over Bluetooth, so the camera cannot be opened.
     */
    void onBackFinish();
}
