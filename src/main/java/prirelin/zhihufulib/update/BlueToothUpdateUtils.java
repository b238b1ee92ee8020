/*
 * Updates firmware over a BLE service as a stop-and-wait sequence. startUpdate reads the whole
 * file and enables notifications; once they are on, it sends the metadata packet. Each matching
 * notification in answer advances step from 1 to 4. send arms a 5-second timeout on the
 * main-thread handler for every packet. close bumps session so callbacks from an earlier run are
 * dropped, and end reports one of success, restart or fail. init must run before startUpdate.
 */
package prirelin.zhihufulib.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import prirelin.zhihufulib.bluetooth.ZHFBlueToothUtils;

/**
 * 蓝牙芯片固件升级，走设备的升级服务（OTA）。
 * <p>
 * 包：长度(2, 小端) 命令 数据[长度<=256] 校验(2, 小端, 命令和数据的16位累加和)，按20字节分段无响应写入。
 * 命令 1 元数据(文件长度4 + 文件累加和2)，2 数据块(每块256字节)，3 校验，4 执行(设备随后重启)。
 * 每个包设备回一个通知：06 00 命令 结果 值[4]，结果 0 成功，其他为失败。每个包等通知最多5秒。
 */
public class BlueToothUpdateUtils {
    /**
     * Payload size of each data packet; it fits the 2-byte length field.
     */
    private static final int BLOCK = 256;
    private static final int TIMEOUT = 5000;

    private String path;
    private String mac;
    private UUID service, write, notify;
    private BlueToothUpdateUtilsListener listener;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 每次开始或关闭加一，旧的回调据此丢弃
     */
    private int session = 0;
    private byte[] data;
    private int offset;
    private int step;

    public void init(Context context, String path, String mac, UUID service, UUID write, UUID notify) {
        this.path = path;
        this.mac = mac;
        this.service = service;
        this.write = write;
        this.notify = notify;
    }

    public void startUpdate(BlueToothUpdateUtilsListener listener) {
        close();
        this.listener = listener;
        // Read after close has incremented session, so only callbacks from this run compare equal.
        final int current = session;
        data = readFile(path);
        // A file that cannot be read, or is empty, ends as a failure without touching Bluetooth.
        if (data == null || data.length == 0) {
            end(2);
            return;
        }
        ZHFBlueToothUtils.notifyBlueTooth(mac, service, notify, new BleNotifyResponse() {
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                if (current == session) {
                    answer(value);
                }
            }

            @Override
            public void onResponse(int code) {
                if (current != session) {
                    return;
                }
                if (code == 0) {
                    // Bytes are added as unsigned values and only the low 16 bits are sent. The
                    // size goes out little-endian, e.g. 1000 bytes becomes E8 03 00 00.
                    int sum = 0;
                    for (byte b : data) {
                        sum += b & 0xff;
                    }
                    int size = data.length;
                    send(1, new byte[]{(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24),
                            (byte) sum, (byte) (sum >> 8)});
                } else {
                    // A failure to enable notifications is handled like a lost write: restart if
                    // the device is disconnected, otherwise fail.
                    lost();
                }
            }
        });
    }

    /**
     * 停止升级，之后不再回调
     */
    public void close() {
        session++;
        handler.removeCallbacksAndMessages(null);
        // Notifications are only turned off while the device is still connected.
        if (mac != null && ZHFBlueToothUtils.getBlueToothConnectStatus(mac)) {
            ZHFBlueToothUtils.unNotifyBlueTooth(mac, service, notify, new BleUnnotifyResponse() {
                @Override
                public void onResponse(int code) {
                }
            });
        }
    }

    private void answer(byte[] value) {
        // Ignores replies shorter than 4 bytes or for a command other than the one last sent;
        // index 2 is the echoed command.
        if (value == null || value.length < 4 || value[2] != step) {
            return;
        }
        // Clears this packet's pending timeout before anything else is sent.
        handler.removeCallbacksAndMessages(null);
        if (value[3] != 0) {
            end(2);
            return;
        }
        if (step == 1) {
            offset = 0;
            sendBlock();
        } else if (step == 2) {
            // offset advances only on an acknowledgement. For a 600-byte file, the blocks are 256,
            // 256 and 88 bytes, and progress reads 42, 85 and 100.
            offset = Math.min(data.length, offset + BLOCK);
            listener.progress(offset * 100 / data.length);
            if (offset < data.length) {
                sendBlock();
            } else {
                send(3, new byte[0]);
            }
        } else if (step == 3) {
            send(4, new byte[0]);
        } else if (step == 4) {
            end(0);
        }
    }

    private void sendBlock() {
        byte[] block = new byte[Math.min(BLOCK, data.length - offset)];
        System.arraycopy(data, offset, block, 0, block.length);
        send(2, block);
    }

    /**
     * 组包分段写入，并等待该命令的通知
     */
    private void send(int cmd, byte[] payload) {
        // step is set before writing so a fast reply already matches in answer.
        step = cmd;
        final int current = session;
        // Packet layout is 2 length bytes, the command, the payload and 2 checksum bytes. A full
        // block is 261 bytes, written as thirteen 20-byte pieces and one 1-byte piece.
        byte[] packet = new byte[payload.length + 5];
        packet[0] = (byte) payload.length;
        packet[1] = (byte) (payload.length >> 8);
        packet[2] = (byte) cmd;
        System.arraycopy(payload, 0, packet, 3, payload.length);
        int sum = 0;
        // The checksum covers the command byte and the payload only, not the length.
        for (int i = 2; i < payload.length + 3; i++) {
            sum += packet[i] & 0xff;
        }
        packet[payload.length + 3] = (byte) sum;
        packet[payload.length + 4] = (byte) (sum >> 8);
        for (int i = 0; i < packet.length; i += 20) {
            byte[] piece = new byte[Math.min(20, packet.length - i)];
            System.arraycopy(packet, i, piece, 0, piece.length);
            ZHFBlueToothUtils.writeNoRspBlueTooth(mac, service, write, piece, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    if (code != 0 && current == session) {
                        lost();
                    }
                }
            });
        }
        // The timeout does not check session itself; answer and close remove it by clearing the
        // handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lost();
            }
        }, TIMEOUT);
    }

    /**
     * 写入失败或超时：设备已断开说明它重启了，否则算失败
     */
    private void lost() {
        // After a failed write or a timeout, a disconnected device is taken to have restarted
        // (result 1), while a connected one is a failure (result 2).
        end(ZHFBlueToothUtils.getBlueToothConnectStatus(mac) ? 2 : 1);
    }

    /**
     * 0 成功，1 设备重启，2 失败
     */
    private void end(int result) {
        BlueToothUpdateUtilsListener l = listener;
        // close runs before the callback, so any late notification, write result or timeout from
        // this run is dropped.
        close();
        if (result == 0) {
            l.success();
        } else if (result == 1) {
            l.restart();
        } else {
            l.fail();
        }
    }

    private static byte[] readFile(String path) {
        try {
            InputStream in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of stream, which ends this loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
