/*
 * Receives the outcome of a ZHFConnectAPUtils hotspot connection attempt.
 */
package prirelin.zhihufulib.wifimode;

/**
 * isOpen：手机已连上设备热点；ipAddress：手机在热点上的IPv4地址（失败时为null）。回调不在主线程。
 */
public interface onConnectAPListener {
    void onConnectWifi(boolean isOpen, String ipAddress);
}
