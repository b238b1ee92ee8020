package prirelin.zhihufulib.wifimode;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

import prirelin.zhihufulib.bluetooth.ZHFBlueToothUtils;

/**
 * 让手机连上设备的热点（固件升级用）。
 * <p>
 * 蓝牙帧同 BleHelper：20字节 0xAB 命令 序号 帧数 帧序 0 数据[14]；回复为通知 0xBA 命令|0x80 序号 帧数 帧序 附加 数据。
 * 命令7 查Wi-Fi状态（附加 2 = 热点模式，数据 "ssid\0密码"），不是热点模式就发命令4 打开热点（回复 "ssid\0密码"）。
 * 然后用 WifiManager 连上该热点，回调手机的IPv4地址；连接信息里没有地址（为0）时取系统属性
 * zhihufu.phone.host（默认 127.0.0.1）。
 */
public class ZHFConnectAPUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private WifiManager wifiManager;
    private String mac;
    private UUID service, write, notify;
    private onConnectAPListener listener;

    private final Object lock = new Object();
    private volatile boolean isDestroy = false;
    private int seq = 0;
    private int waitCmd = -1, waitSeq;
    private byte[][] parts;
    private int partCount;
    private byte replyAdv;
    private byte[] reply;

    /**
     * 设备蓝牙已连接时为true
     */
    public boolean canUse(Context context, String mac, UUID service, UUID write, UUID notify, onConnectAPListener listener) {
        this.mac = mac;
        this.service = service;
        this.write = write;
        this.notify = notify;
        this.listener = listener;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return ZHFBlueToothUtils.getBlueToothConnectStatus(mac);
    }

    /**
     * 每次查询前调用：监听设备的回复（同一个监听只注册一次）
     */
    public void init() {
        isDestroy = false;
        ZHFBlueToothUtils.notifyBlueTooth(mac, service, notify, notifyResponse);
    }

    /**
     * 在线程里：查状态，需要时打开热点，连上热点，回调 onConnectWifi
     */
    public void queryWifiState() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = request(7);
                if (data != null && replyAdv != 2) {
                    data = request(4);
                }
                if (isDestroy) {
                    return;
                }
                String ip = data == null ? null : join(text(data, 0), text(data, zero(data, 0) + 1));
                if (!isDestroy) {
                    listener.onConnectWifi(ip != null, ip);
                }
            }
        }).start();
    }

    /**
     * 不再回调。通知不取消：主界面也在同一特征上监听
     */
    public void onDestroy() {
        synchronized (lock) {
            isDestroy = true;
            lock.notifyAll();
        }
    }

    /**
     * 连上热点，返回手机的IPv4地址；15秒内没连上返回null
     */
    private String join(String ssid, String password) {
        if (!ssid.equals(currentSSID())) {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = "\"" + ssid + "\"";
            if (password.length() == 0) {
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                configuration.preSharedKey = "\"" + password + "\"";
            }
            int netId = wifiManager.addNetwork(configuration);
            if (netId < 0 || !wifiManager.enableNetwork(netId, true)) {
                return null;
            }
            wifiManager.reconnect();
            for (int i = 0; i < 30 && !ssid.equals(currentSSID()); i++) {
                if (isDestroy) {
                    return null;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            if (!ssid.equals(currentSSID())) {
                return null;
            }
        }
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return System.getProperty("zhihufu.phone.host", "127.0.0.1");
        }
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    /**
     * 当前连接的 Wi-Fi 名称，不带引号；没连接为null
     */
    private String currentSSID() {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getNetworkId() < 0 || info.getSSID() == null) {
            return null;
        }
        return info.getSSID().replace("\"", "");
    }

    /**
     * 发一条无数据的命令并等完整回复：每次3秒，共3次。返回数据（附加字节在replyAdv），失败为null
     */
    private byte[] request(int cmd) {
        synchronized (lock) {
            seq = seq % 255 + 1;
            waitSeq = seq;
            waitCmd = cmd;
            parts = null;
            reply = null;
        }
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xab;
        frame[1] = (byte) cmd;
        frame[2] = (byte) waitSeq;
        frame[3] = 1;
        frame[4] = 1;
        frame[5] = 0;
        try {
            for (int i = 0; i < 3 && !isDestroy; i++) {
                ZHFBlueToothUtils.writeBlueTooth(mac, service, write, frame, writeResponse);
                synchronized (lock) {
                    long end = System.currentTimeMillis() + 3000;
                    long left;
                    while (reply == null && !isDestroy && (left = end - System.currentTimeMillis()) > 0) {
                        lock.wait(left);
                    }
                    if (reply != null) {
                        return reply;
                    }
                }
            }
        } catch (InterruptedException e) {
        } finally {
            synchronized (lock) {
                waitCmd = -1;
            }
        }
        return null;
    }

    private BleWriteResponse writeResponse = new BleWriteResponse() {
        @Override
        public void onResponse(int code) {
        }
    };

    /**
     * 按帧序收齐等待中的回复
     */
    private BleNotifyResponse notifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            if (value == null || value.length < 6 || value[0] != (byte) 0xba) {
                return;
            }
            synchronized (lock) {
                if ((value[1] & 0x7f) != waitCmd || (value[2] & 0xff) != waitSeq || reply != null) {
                    return;
                }
                if (parts == null) {
                    parts = new byte[Math.max(1, value[3] & 0xff)][];
                    partCount = 0;
                    replyAdv = value[5];
                }
                int index = value[4] & 0xff;
                if (index < 1 || index > parts.length || parts[index - 1] != null) {
                    return;
                }
                parts[index - 1] = Arrays.copyOfRange(value, 6, value.length);
                if (++partCount == parts.length) {
                    int length = 0;
                    for (byte[] part : parts) {
                        length += part.length;
                    }
                    reply = new byte[length];
                    length = 0;
                    for (byte[] part : parts) {
                        System.arraycopy(part, 0, reply, length, part.length);
                        length += part.length;
                    }
                    lock.notifyAll();
                }
            }
        }

        @Override
        public void onResponse(int code) {
        }
    };

    private static int zero(byte[] data, int from) {
        int i = from;
        while (i < data.length && data[i] != 0) {
            i++;
        }
        return i;
    }

    /**
     * from 处以0结尾的字符串（超出为""）
     */
    private static String text(byte[] data, int from) {
        return from >= data.length ? "" : new String(data, from, zero(data, from) - from, UTF8);
    }
}
