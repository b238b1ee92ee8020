/*
 * Puts the phone on the device's hotspot through BlueWifiUtils and reports the result with the
 * phone's IPv4 address. canUse must run first, since it stores the listener and builds the
 * BlueWifiUtils; init then listens for replies, and queryWifiState starts the chain. The state
 * reply arrives as onConnectAPModel, which turns the hotspot on at once. That step, a failed join
 * or no answer each end in onConnectWifi, while the STA callbacks do nothing.
 */
package prirelin.zhihufulib.wifimode;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.UUID;

import prirelin.zhihufulib.bluetooth.ZHFBlueToothUtils;
import prirelin.zhihufulib.wifimode.bluetoothwifi.BlueWifiUtils;
import prirelin.zhihufulib.wifimode.bluetoothwifi.onBlueWifiListener;

/**
 * 让手机连上设备的热点（固件升级用）：经蓝牙打开设备热点并连上（BlueWifiUtils 的热点模式），
 * 然后回调手机的IPv4地址；连接信息里没有地址（为0）时取系统属性 zhihufu.phone.host（默认 127.0.0.1）。
 */
public class ZHFConnectAPUtils {
    private WifiManager wifiManager;
    private BlueWifiUtils blueWifiUtils;
    private onConnectAPListener listener;

    /**
     * 设备蓝牙已连接时为true
     */
    public boolean canUse(Context context, String mac, UUID service, UUID write, UUID notify, onConnectAPListener listener) {
        this.listener = listener;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // true fixes AP mode, so any state reply leads to onConnectAPModel.
        blueWifiUtils = new BlueWifiUtils(context, true, mac, service, write, notify);
        return ZHFBlueToothUtils.getBlueToothConnectStatus(mac);
    }

    /**
     * 每次查询前调用：监听设备的回复
     */
    public void init() {
        blueWifiUtils.canUse(blueWifiListener);
    }

    /**
     * 查状态，打开热点，连上热点，回调 onConnectWifi
     */
    public void queryWifiState() {
        blueWifiUtils.queryWifiState(false);
    }

    /**
     * 不再回调
     */
    public void onDestroy() {
        blueWifiUtils.onDestroy();
    }

    private onBlueWifiListener blueWifiListener = new onBlueWifiListener() {
        @Override
        public void onConnectAPModel() {
            // With false, a phone that already shows the hotspot counts as joined without
            // rejoining.
            blueWifiUtils.AP(false);
        }

        @Override
        public void onConnectAPState(boolean isOpen) {
            // This is false when the device gave no hotspot reply, so no address is read then.
            listener.onConnectWifi(isOpen, isOpen ? phoneIp() : null);
        }

        @Override
        public void onConnecAPFail() {
            listener.onConnectWifi(false, null);
        }

        @Override
        public void onBackFinish() {
            listener.onConnectWifi(false, null);
        }

        @Override
        public void onConnectSTASuccess(String ip) {
        }

        @Override
        public void onConnectSTA(String SSID, String pwd, boolean isError) {
        }
    };

    /**
     * 手机在热点上的IPv4地址
     */
    private String phoneIp() {
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return System.getProperty("zhihufu.phone.host", "127.0.0.1");
        }
        // The address is stored low byte first: 0x0A2BA8C0 gives 192.168.43.10.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }
}
