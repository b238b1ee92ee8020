package prirelin.zhihufulib.wifimode.bluetoothwifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import prirelin.zhihufulib.bluetooth.ZHFBlueToothUtils;

/**
 * 通过蓝牙设置设备的 Wi-Fi, so that the phone can reach the camera.
 * <p>
 * Frames as in BleHelper: 20 bytes 0xAB, cmd, seq, count, index, 0, then up to 14 payload bytes
 * per frame. Replies are notifications 0xBA, cmd|0x80, seq, count, index, advData, payload.
 * cmd 7 Wi-Fi status (advData 0 off, 1 STA "ssid\0"+ip[4], 2 AP "ssid\0pwd"), cmd 4 AP on
 * (reply "ssid\0pwd"), cmd 3 STA join ("ssid\0pwd", reply "ssid\0"+ip[4]; advData not 0 or IP
 * 0.0.0.0 means the device could not join).
 * <p>
 * AP mode: the phone joins the device's hotspot. STA mode: the device joins the phone's Wi-Fi.
 */
public class BlueWifiUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private boolean isAPModel;
    private String realMac;
    private UUID service, write, notify;
    private WifiManager wifiManager;
    private onBlueWifiListener listener;

    /**
     * The phone's network when this was made, rejoined by disconnectAPSSIDBack; -1 for none.
     */
    private int startNetId = -1;
    /**
     * The hotspot entry added by AP, -1 for none.
     */
    private int apNetId = -1;
    private String lastPassword = "";

    private final Object lock = new Object();
    private volatile boolean isDestroy = false;
    private int seq = 0;
    private int waitCmd = -1, waitSeq;
    private byte[][] parts;
    private int partCount;
    private byte replyAdv;
    private byte[] reply;

    public BlueWifiUtils(Context context, boolean isAPModel, String realMac, UUID service, UUID write, UUID notify) {
        this.isAPModel = isAPModel;
        this.realMac = realMac;
        this.service = service;
        this.write = write;
        this.notify = notify;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (currentSSID() != null) {
            startNetId = wifiManager.getConnectionInfo().getNetworkId();
        }
    }

    /**
     * True when the device is connected over Bluetooth; its replies are then listened for.
     */
    public boolean canUse(onBlueWifiListener listener) {
        this.listener = listener;
        if (!ZHFBlueToothUtils.getBlueToothConnectStatus(realMac)) {
            return false;
        }
        ZHFBlueToothUtils.notifyBlueTooth(realMac, service, notify, notifyResponse);
        return true;
    }

    /**
     * Asks the device for its Wi-Fi state and reports what to do next: onConnectAPModel in AP mode
     * (or when the phone is not on Wi-Fi), onConnectSTASuccess when the device is already on the
     * phone's network, otherwise onConnectSTA. No answer gives onBackFinish.
     *
     * @param isError passed to onConnectSTA, with the last password, after a failed STA attempt
     */
    public void queryWifiState(final boolean isError) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = request(7, null);
                if (isDestroy) {
                    return;
                }
                if (data == null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroy) {
                                listener.onBackFinish();
                            }
                        }
                    });
                    return;
                }
                String ssid = currentSSID();
                if (isAPModel || ssid == null) {
                    listener.onConnectAPModel();
                } else if (replyAdv == 1 && ssid.equals(text(data, 0)) && ip(data) != null) {
                    listener.onConnectSTASuccess(ip(data));
                } else {
                    listener.onConnectSTA(ssid, isError ? lastPassword : "", isError);
                }
            }
        }).start();
    }

    /**
     * Turns on the device's hotspot and puts the phone on it. onConnectAPState(false) when the
     * device does not answer, onConnecAPFail when the phone has not joined within 15 s.
     *
     * @param isAgain joins again even when the phone still shows the hotspot, after a lost link
     */
    public void AP(final boolean isAgain) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = request(4, null);
                if (isDestroy) {
                    return;
                }
                if (data == null) {
                    listener.onConnectAPState(false);
                    return;
                }
                String apSSID = text(data, 0);
                String apPassword = text(data, zero(data, 0) + 1);
                boolean joined = joinAP(apSSID, apPassword, isAgain);
                if (isDestroy) {
                    return;
                }
                if (joined) {
                    listener.onConnectAPState(true);
                } else {
                    listener.onConnecAPFail();
                }
            }
        }).start();
    }

    private boolean joinAP(String apSSID, String apPassword, boolean isAgain) {
        if (!isAgain && apSSID.equals(currentSSID())) {
            return true;
        }
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        if (apNetId >= 0) {
            wifiManager.removeNetwork(apNetId);
        }
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + apSSID + "\"";
        if (apPassword.length() == 0) {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            configuration.preSharedKey = "\"" + apPassword + "\"";
        }
        apNetId = wifiManager.addNetwork(configuration);
        if (apNetId < 0 || !wifiManager.enableNetwork(apNetId, true)) {
            return false;
        }
        wifiManager.reconnect();
        // Joined when the phone's connection names the hotspot.
        for (int i = 0; i < 30 && !isDestroy; i++) {
            if (apSSID.equals(currentSSID())) {
                return true;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Sends the phone's network name and this password to the device. onConnectSTASuccess with
     * the device's address, or onConnectSTA with the password when the device could not join. With
     * no answer, or the phone off Wi-Fi, the state is asked again as an error.
     */
    public void connectSTA(final String password) {
        lastPassword = password;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String ssid = currentSSID();
                byte[] data = null;
                if (ssid != null) {
                    byte[] name = ssid.getBytes(UTF8);
                    byte[] pwd = password.getBytes(UTF8);
                    byte[] payload = new byte[name.length + 1 + pwd.length];
                    System.arraycopy(name, 0, payload, 0, name.length);
                    System.arraycopy(pwd, 0, payload, name.length + 1, pwd.length);
                    data = request(3, payload);
                }
                if (isDestroy) {
                    return;
                }
                if (data == null) {
                    queryWifiState(true);
                } else if (replyAdv == 0 && ip(data) != null && !"0.0.0.0".equals(ip(data))) {
                    listener.onConnectSTASuccess(ip(data));
                } else {
                    listener.onConnectSTA(ssid, password, false);
                }
            }
        }).start();
    }

    /**
     * Leaves the device's hotspot and lets the phone use its saved networks again.
     */
    public void disconnectAPSSID() {
        if (apNetId >= 0) {
            wifiManager.removeNetwork(apNetId);
            apNetId = -1;
        }
        // enableNetwork(apNetId, true) disabled the others while the hotspot was used.
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                wifiManager.enableNetwork(configuration.networkId, false);
            }
        }
    }

    /**
     * Leaves the device's hotspot and rejoins the network the phone had when this was made.
     */
    public void disconnectAPSSIDBack() {
        disconnectAPSSID();
        if (startNetId >= 0) {
            wifiManager.enableNetwork(startNetId, true);
            wifiManager.reconnect();
        }
    }

    /**
     * Stops waiting for replies and drops every later callback.
     */
    public void onDestroy() {
        synchronized (lock) {
            isDestroy = true;
            lock.notifyAll();
        }
    }

    /**
     * 当前连接的 Wi-Fi 名称, without quotes; null when the phone is not on a network.
     */
    private String currentSSID() {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getNetworkId() < 0 || info.getSSID() == null || info.getSSID().equals("<unknown ssid>")) {
            return null;
        }
        return info.getSSID().replace("\"", "");
    }

    /**
     * Sends one command and waits for the whole reply: 3 s per try, 3 tries. Returns the payload
     * (advData in replyAdv), or null. One command at a time.
     */
    private synchronized byte[] request(int cmd, byte[] data) {
        if (data == null) {
            data = new byte[0];
        }
        int count = Math.max(1, (data.length + 13) / 14);
        synchronized (lock) {
            seq = seq % 255 + 1;
            waitSeq = seq;
            waitCmd = cmd;
            parts = null;
            reply = null;
        }
        try {
            for (int i = 0; i < 3 && !isDestroy; i++) {
                for (int index = 0; index < count; index++) {
                    byte[] frame = new byte[20];
                    frame[0] = (byte) 0xab;
                    frame[1] = (byte) cmd;
                    frame[2] = (byte) waitSeq;
                    frame[3] = (byte) count;
                    frame[4] = (byte) (index + 1);
                    frame[5] = 0;
                    System.arraycopy(data, index * 14, frame, 6, Math.min(14, data.length - index * 14));
                    ZHFBlueToothUtils.writeBlueTooth(realMac, service, write, frame, writeResponse);
                }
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
     * Collects the frames of the awaited reply by index.
     */
    private BleNotifyResponse notifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            if (!notify.equals(character) || value == null || value.length < 6 || value[0] != (byte) 0xba) {
                return;
            }
            synchronized (lock) {
                if ((value[1] & 0x7f) != waitCmd || (value[2] & 0xff) != waitSeq || reply != null) {
                    return;
                }
                int index = value[4] & 0xff;
                if (parts == null) {
                    parts = new byte[Math.max(1, value[3] & 0xff)][];
                    partCount = 0;
                    replyAdv = value[5];
                }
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
     * The NUL-ended string at from ("" past the end).
     */
    private static String text(byte[] data, int from) {
        if (from >= data.length) {
            return "";
        }
        return new String(data, from, zero(data, from) - from, UTF8);
    }

    /**
     * The 4 IP bytes after the first string, or null when they are missing.
     */
    private static String ip(byte[] data) {
        int i = zero(data, 0) + 1;
        if (i + 4 > data.length) {
            return null;
        }
        return (data[i] & 0xff) + "." + (data[i + 1] & 0xff) + "." + (data[i + 2] & 0xff) + "." + (data[i + 3] & 0xff);
    }
}
