/*
 * Stand-in for the Bluetooth skin camera itself (its BLE chip and its core), which is not rebuilt.
 * The BluetoothKit stand-in (com.inuker.bluetooth.library) reaches it directly instead of a radio.
 *
 * Use: new StandInDevice("Name", "BindId").start() advertises "Name!@BindId" at getAddress();
 * pressButton() is the top button (setAutoPress(ms) presses it by itself after a bind request);
 * setBattery, setBleVersion, setCoreVersion, addWifiNetwork set its state; goAway()/comeBack() take
 * it out of range and back (fadeAway(ms): writes fail, the link drops only ms later); stop() unregisters it. Its work runs on the main looper.
 *
 * GATT: 0x1800, 0x1801, 0x180A, OTA 0xFEE8 (write 0x04, notify) and main 0xFEE9 (write 0x0C,
 * notify ...601), so OTA and main sort second-to-last and last.
 * Main frames (20 bytes): AB cmd seq count index 0 payload[14]; replies BA cmd|0x80 seq count index
 * advData payload[14], long payloads split over frames. cmd 1 bind (0x81 once the button is pressed),
 * 2 battery (charging, level), 9 core on/off (echo), 14 versions (BLE a.b.c, core a.b.c; core 0.0.0
 * while the core is off), 3 STA "ssid\0pwd" (or ssid+pwd) -> "ssid\0"+ip[4] (advData 1 and 0.0.0.0 when
 * the network is unknown), 4 AP -> "ssid\0pwd", 7 Wi-Fi state (advData 0 off, 1 STA "ssid\0"+ip, 2 AP
 * "ssid\0pwd"), 15 core firmware (ip[4], port[2]) -> 0x8F, then TCP as Firmwaretcp defines it.
 * The device's IP is the system property zhihufu.camera.host (default 127.0.0.1).
 * Firmware files: 4 magic bytes ("ZHFB" BLE chip, "ZHFC" core), major, minor, patch, image.
 * OTA packets: len(2, LE) cmd payload[len<=256] sum(2, LE; 16-bit sum of cmd and payload), written
 * in pieces of at most 20 bytes; cmd 1 meta (size[4], file sum[2]), 2 data, 3 verify, 4 execute.
 * Each packet is answered by a notify 06 00 cmd result value[4] (result 0 ok, 1 checksum, 2 length,
 * 3 unsupported, 4 size, 5 verify; value = bytes received or the sum); after execute it restarts.
 */
package standin.device;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInDevice {
    /** The central's end of a connection. */
    public interface Link {
        void onNotify(UUID service, UUID character, byte[] value);

        void onDisconnected();
    }

    public static final UUID MAIN_SERVICE = uuid16(0xFEE9);
    public static final UUID MAIN_WRITE = UUID.fromString("d44bc439-abfd-45a2-b575-925416129600");
    public static final UUID MAIN_NOTIFY = UUID.fromString("d44bc439-abfd-45a2-b575-925416129601");
    public static final UUID OTA_SERVICE = uuid16(0xFEE8);
    public static final UUID OTA_WRITE = UUID.fromString("013784cf-f7e3-55b4-6c4c-9fd140100a16");
    public static final UUID OTA_NOTIFY = UUID.fromString("003784cf-f7e3-55b4-6c4c-9fd140100a16");
    private static final Map<UUID, Map<UUID, Integer>> GATT = new LinkedHashMap<>();
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int MAX_IMAGE = 16 << 20;
    private static final long RESTART_MS = 2000;
    private static final List<StandInDevice> REGISTRY = new CopyOnWriteArrayList<>();

    static {
        GATT.put(uuid16(0x1800), chars(uuid16(0x2A00), 0x02, uuid16(0x2A01), 0x02));
        GATT.put(uuid16(0x1801), chars(uuid16(0x2A05), 0x20, null, 0));
        GATT.put(uuid16(0x180A), chars(uuid16(0x2A29), 0x02, null, 0));
        GATT.put(OTA_SERVICE, chars(OTA_WRITE, 0x04, OTA_NOTIFY, 0x10));
        GATT.put(MAIN_SERVICE, chars(MAIN_WRITE, 0x0C, MAIN_NOTIFY, 0x10));
    }

    private final String name, bindId, address;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean started, inRange = true, restarting;
    private Link link;
    private final Set<UUID> notifying = new HashSet<>();
    private boolean charging;
    private int level = 80;
    private int[] bleVersion = {1, 0, 0}, coreVersion = {1, 0, 0};
    private boolean coreOn;
    private long autoPressMs = -1;
    private int bindSeq = -1;
    private int wifiMode;
    private boolean phoneReachable = true;
    private String staSsid;
    private final Map<String, String> networks = new HashMap<>();
    private String apSsid, apPassword = "12345678";
    private final Map<Integer, byte[][]> inFrames = new HashMap<>();
    private final ByteArrayOutputStream otaIn = new ByteArrayOutputStream();
    private byte[] otaImage;
    private int otaReceived, otaSum;
    private boolean otaVerified;
    private final Runnable autoPress = new Runnable() {
        @Override
        public void run() {
            pressButton();
        }
    };

    /** The address is made from the bind id, so one id always gives the same MAC-like address. */
    public StandInDevice(String name, String bindId) {
        this.name = name;
        this.bindId = bindId;
        int h = bindId.hashCode();
        address = String.format("C4:7F:%02X:%02X:%02X:%02X", h >>> 24, (h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff);
        apSsid = name + "_" + bindId;
    }

    /** Advertised name, "<Name>!@<BindId>". */
    public String getName() {
        return name + "!@" + bindId;
    }

    public String getAddress() {
        return address;
    }

    public synchronized StandInDevice start() {
        started = true;
        if (!REGISTRY.contains(this)) {
            REGISTRY.add(this);
        }
        return this;
    }

    public synchronized void stop() {
        drop();
        started = false;
        REGISTRY.remove(this);
    }

    /** Out of range: the link drops and nothing is advertised until comeBack(). */
    public synchronized void goAway() {
        inRange = false;
        drop();
    }

    /** Out of range before the link's supervision timeout: writes fail, and the link drops ms later if still away. */
    public synchronized void fadeAway(long ms) {
        inRange = false;
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (StandInDevice.this) {
                    if (!inRange) {
                        drop();
                    }
                }
            }
        }, ms);
    }

    public synchronized void comeBack() {
        inRange = true;
    }

    /** The top button: answers a pending bind request (cmd 1) with 0x81. */
    public synchronized void pressButton() {
        if (link != null && bindSeq >= 0) {
            reply(1, bindSeq, 0, new byte[]{1});
            bindSeq = -1;
        }
    }

    /** Presses the button by itself delayMs after each bind request; negative turns it off. */
    public synchronized void setAutoPress(long delayMs) {
        autoPressMs = delayMs;
    }

    public synchronized void setBattery(boolean charging, int level) {
        this.charging = charging;
        this.level = level;
    }

    public synchronized void setBleVersion(int major, int minor, int patch) {
        bleVersion = new int[]{major, minor, patch};
    }

    public synchronized void setCoreVersion(int major, int minor, int patch) {
        coreVersion = new int[]{major, minor, patch};
    }

    public synchronized int[] getBleVersion() {
        return bleVersion.clone();
    }

    public synchronized int[] getCoreVersion() {
        return coreVersion.clone();
    }

    /** A Wi-Fi network in the device's range, which it can join in STA mode. */
    public synchronized void addWifiNetwork(String ssid, String password) {
        networks.put(ssid, password);
    }

    /** false: the phone's address is out of the device's Wi-Fi reach, so cmd 15 is answered but no TCP follows. */
    public synchronized void setPhoneReachable(boolean reachable) {
        phoneReachable = reachable;
    }

    /** Devices that a scan sees now. */
    public static List<StandInDevice> advertising() {
        List<StandInDevice> list = new ArrayList<>();
        for (StandInDevice device : REGISTRY) {
            if (device.isAdvertising()) {
                list.add(device);
            }
        }
        return list;
    }

    public static StandInDevice find(String address) {
        for (StandInDevice device : REGISTRY) {
            if (device.address.equalsIgnoreCase(address)) {
                return device;
            }
        }
        return null;
    }

    public synchronized boolean isAdvertising() {
        return started && inRange && !restarting && link == null;
    }

    /** Accepts a central while advertising; returns the GATT (service -> characteristic -> properties). */
    public synchronized Map<UUID, Map<UUID, Integer>> connect(Link central) {
        if (!isAdvertising()) {
            return null;
        }
        link = central;
        return GATT;
    }

    /** The central hung up. */
    public synchronized void disconnect(Link central) {
        if (link == central) {
            link = null;
            reset();
        }
    }

    public synchronized boolean setNotify(Link central, UUID service, UUID character, boolean on) {
        Integer property = property(service, character);
        if (link != central || property == null || (property & 0x10) == 0) {
            return false;
        }
        if (on) {
            notifying.add(character);
        } else {
            notifying.remove(character);
        }
        return true;
    }

    /** Takes a write (at most 20 bytes) if the characteristic allows its type; it is handled on the main looper. */
    public synchronized boolean write(final Link central, UUID service, final UUID character, final byte[] value, boolean noResponse) {
        Integer property = property(service, character);
        if (!inRange || link != central || property == null || (property & (noResponse ? 0x04 : 0x08)) == 0 || value.length > 20) {
            return false;
        }
        final byte[] copy = value.clone();
        main.post(new Runnable() {
            @Override
            public void run() {
                received(central, character, copy);
            }
        });
        return true;
    }

    private synchronized void received(Link central, UUID character, byte[] value) {
        if (link != central) {
            return;
        }
        if (character.equals(MAIN_WRITE)) {
            frame(value);
        } else {
            otaBytes(value);
        }
    }

    private void frame(byte[] f) {
        if (f.length < 6 || f[0] != (byte) 0xAB) {
            return;
        }
        int cmd = f[1] & 0xff, seq = f[2] & 0xff, count = Math.max(1, f[3] & 0xff), index = f[4] & 0xff;
        int key = cmd << 8 | seq;
        byte[][] parts = inFrames.get(key);
        if (parts == null || parts.length != count) {
            inFrames.put(key, parts = new byte[count][]);
        }
        if (index < 1 || index > count) {
            return;
        }
        parts[index - 1] = Arrays.copyOfRange(f, 6, f.length);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            if (part == null) {
                return;
            }
            payload.write(part, 0, part.length);
        }
        inFrames.remove(key);
        command(cmd, seq, payload.toByteArray());
    }

    private void command(int cmd, int seq, byte[] p) {
        switch (cmd) {
            case 1:
                bindSeq = seq;
                if (autoPressMs >= 0) {
                    main.removeCallbacks(autoPress);
                    main.postDelayed(autoPress, autoPressMs);
                }
                break;
            case 2:
                reply(2, seq, 0, new byte[]{(byte) (charging ? 1 : 0), (byte) level});
                break;
            case 9:
                coreOn = p[0] == 1;
                reply(9, seq, 0, new byte[]{p[0]});
                break;
            case 14:
                int[] core = coreOn ? coreVersion : new int[3];
                reply(14, seq, 0, new byte[]{(byte) bleVersion[0], (byte) bleVersion[1], (byte) bleVersion[2],
                        (byte) core[0], (byte) core[1], (byte) core[2]});
                break;
            case 3:
                String data = new String(trimZeros(p), UTF8);
                for (Map.Entry<String, String> n : networks.entrySet()) {
                    if (data.equals(n.getKey() + "\0" + n.getValue()) || data.equals(n.getKey() + n.getValue())) {
                        wifiMode = 1;
                        staSsid = n.getKey();
                        reply(3, seq, 0, staInfo());
                        return;
                    }
                }
                reply(3, seq, 1, new byte[5]);
                break;
            case 4:
                wifiMode = 2;
                reply(4, seq, 0, (apSsid + "\0" + apPassword).getBytes(UTF8));
                break;
            case 7:
                reply(7, seq, wifiMode, wifiMode == 1 ? staInfo() : wifiMode == 2 ? (apSsid + "\0" + apPassword).getBytes(UTF8) : new byte[0]);
                break;
            case 15:
                // The firmware comes over Wi-Fi, so the device's Wi-Fi must be on.
                reply(15, seq, 0, new byte[]{(byte) (wifiMode == 0 ? 0 : 1)});
                if (wifiMode != 0 && phoneReachable) {
                    final String host = (p[0] & 0xff) + "." + (p[1] & 0xff) + "." + (p[2] & 0xff) + "." + (p[3] & 0xff);
                    final int port = (p[4] & 0xff) << 8 | (p[5] & 0xff);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            takeCoreFirmware(host, port);
                        }
                    }).start();
                }
                break;
        }
    }

    /** "ssid\0" + the device's IPv4 address. */
    private byte[] staInfo() {
        byte[] ssid = staSsid.getBytes(UTF8);
        byte[] out = Arrays.copyOf(ssid, ssid.length + 5);
        try {
            byte[] ip = InetAddress.getByName(System.getProperty("zhihufu.camera.host", "127.0.0.1")).getAddress();
            System.arraycopy(ip, 0, out, ssid.length + 1, 4);
        } catch (java.net.UnknownHostException e) {
            // left 0.0.0.0: no address
        }
        return out;
    }

    /** TCP to the phone: "ACCEPT\n", then it sends length(4, big-endian) + file; answer "SUCCESS\n" or "FAIL\n". */
    private void takeCoreFirmware(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 10000);
            socket.setSoTimeout(30000);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out.write("ACCEPT\n".getBytes(UTF8));
            out.flush();
            int length = in.readInt();
            boolean ok = false;
            if (length >= 0 && length <= MAX_IMAGE) {
                byte[] file = new byte[length];
                in.readFully(file);
                int[] version = version(file, "ZHFC");
                if (version != null) {
                    synchronized (this) {
                        coreVersion = version;
                    }
                    ok = true;
                }
            }
            out.write((ok ? "SUCCESS\n" : "FAIL\n").getBytes(UTF8));
            out.flush();
        } catch (java.io.IOException e) {
            // the phone went away: nothing is installed
        }
    }

    private void otaBytes(byte[] value) {
        otaIn.write(value, 0, value.length);
        byte[] b = otaIn.toByteArray();
        if (b.length < 3) {
            return;
        }
        int len = (b[0] & 0xff) | (b[1] & 0xff) << 8, cmd = b[2] & 0xff;
        if (len > 256) {
            otaIn.reset();
            otaReply(cmd, 2, 0);
            return;
        }
        if (b.length < len + 5) {
            return;
        }
        otaIn.reset();
        byte[] p = Arrays.copyOfRange(b, 3, 3 + len);
        if (b.length != len + 5) {
            otaReply(cmd, 2, 0);
        } else if (((b[3 + len] & 0xff) | (b[4 + len] & 0xff) << 8) != sum(b, 2, 3 + len)) {
            otaReply(cmd, 1, 0);
        } else if (cmd == 1) {
            int size = p.length == 6 ? le(p, 0, 4) : -1;
            if (size < 7 || size > MAX_IMAGE) {
                otaReply(cmd, 4, 0);
                return;
            }
            otaImage = new byte[size];
            otaReceived = 0;
            otaSum = le(p, 4, 2);
            otaVerified = false;
            otaReply(cmd, 0, 0);
        } else if (cmd == 2) {
            if (otaImage == null || otaReceived + len > otaImage.length) {
                otaReply(cmd, otaImage == null ? 3 : 2, otaReceived);
                return;
            }
            System.arraycopy(p, 0, otaImage, otaReceived, len);
            otaReceived += len;
            otaReply(cmd, 0, otaReceived);
        } else if (cmd == 3) {
            int fileSum = otaImage == null ? -1 : sum(otaImage, 0, otaImage.length);
            otaVerified = otaImage != null && otaReceived == otaImage.length && fileSum == otaSum
                    && version(otaImage, "ZHFB") != null;
            otaReply(cmd, otaVerified ? 0 : 5, fileSum);
        } else if (cmd == 4 && otaVerified) {
            otaReply(cmd, 0, 0);
            final int[] version = version(otaImage, "ZHFB");
            // Restarts into the new image once the answer is out.
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (StandInDevice.this) {
                        bleVersion = version;
                        restarting = true;
                        drop();
                    }
                    main.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (StandInDevice.this) {
                                restarting = false;
                            }
                        }
                    }, RESTART_MS);
                }
            }, 200);
        } else {
            otaReply(cmd, cmd == 4 ? 5 : 3, 0);
        }
    }

    private void otaReply(int cmd, int result, int value) {
        notify(OTA_SERVICE, OTA_NOTIFY, new byte[]{6, 0, (byte) cmd, (byte) result,
                (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }

    private void reply(int cmd, int seq, int adv, byte[] payload) {
        int count = Math.max(1, (payload.length + 13) / 14);
        for (int i = 0; i < count; i++) {
            byte[] f = new byte[20];
            f[0] = (byte) 0xBA;
            f[1] = (byte) (cmd | 0x80);
            f[2] = (byte) seq;
            f[3] = (byte) count;
            f[4] = (byte) (i + 1);
            f[5] = (byte) adv;
            System.arraycopy(payload, i * 14, f, 6, Math.max(0, Math.min(14, payload.length - i * 14)));
            notify(MAIN_SERVICE, MAIN_NOTIFY, f);
        }
    }

    private void notify(UUID service, UUID character, byte[] value) {
        if (link != null && notifying.contains(character)) {
            link.onNotify(service, character, value);
        }
    }

    /** Ends the connection from the device's side. */
    private void drop() {
        Link central = link;
        link = null;
        reset();
        if (central != null) {
            central.onDisconnected();
        }
    }

    /** What a connection held; a restart also turns the core and Wi-Fi off. */
    private void reset() {
        notifying.clear();
        inFrames.clear();
        otaIn.reset();
        otaImage = null;
        otaVerified = false;
        bindSeq = -1;
        main.removeCallbacks(autoPress);
        if (restarting) {
            coreOn = false;
            wifiMode = 0;
        }
    }

    private static Integer property(UUID service, UUID character) {
        Map<UUID, Integer> chars = GATT.get(service);
        return chars == null ? null : chars.get(character);
    }

    /** The version in a firmware file's header, or null if the file is not for magic. */
    private static int[] version(byte[] file, String magic) {
        if (file.length < 7 || !new String(file, 0, 4, UTF8).equals(magic)) {
            return null;
        }
        return new int[]{file[4] & 0xff, file[5] & 0xff, file[6] & 0xff};
    }

    private static int sum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) {
            s += b[i] & 0xff;
        }
        return s & 0xffff;
    }

    private static int le(byte[] b, int from, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = v << 8 | (b[from + i] & 0xff);
        }
        return v;
    }

    private static byte[] trimZeros(byte[] b) {
        int n = b.length;
        while (n > 0 && b[n - 1] == 0) {
            n--;
        }
        return Arrays.copyOf(b, n);
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    private static Map<UUID, Integer> chars(UUID a, int pa, UUID b, int pb) {
        Map<UUID, Integer> map = new LinkedHashMap<>();
        map.put(a, pa);
        if (b != null) {
            map.put(b, pb);
        }
        return map;
    }
}
