/*
 * Serves one firmware image over TCP to the first device that connects, all on one background
 * thread. Listener opens the server socket and waits for a client. It then expects the line
 * ACCEPT, writes the length and the image in 4096-byte chunks with progress callbacks, and waits
 * for SUCCESS. Stop sets a volatile flag that silences later callbacks and closes both sockets,
 * which makes a blocked accept or read throw on the worker thread.
 */
package prirelin.zhihufu.utils.firmwareupdate;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 固件TCP传输：手机作为服务端，设备（收到蓝牙指令15后）连接过来取固件。
 * <p>
 * 协议（一行文字以 '\n' 结束）：设备连上后发 "ACCEPT"，手机回 4 字节长度（大端）+ 固件数据，
 * 设备安装后回 "SUCCESS"（其他回答即失败）。
 * status 1 监听中，2 设备确认接收，3 安装成功，-1 失败（端口不可用、断开、超时、设备回答失败）。
 */
public class Firmwaretcp {
    private int port;
    private byte[] firmware;
    private FirmwareTcpListener listener;
    private volatile ServerSocket serverSocket;
    private volatile Socket socket;
    private volatile boolean isStop = false;

    public Firmwaretcp(int port, byte[] firmware, FirmwareTcpListener listener) {
        this.port = port;
        this.firmware = firmware;
        this.listener = listener;
    }

    /**
     * 在线程里开启服务，只接受一个设备连接；回调都在该线程。
     */
    public void Listener() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts at -1, so every path except a SUCCESS reply ends as failure. The early
                // returns below still run the finally block but skip the final callback.
                int status = -1;
                try {
                    serverSocket = new ServerSocket(port);
                    // Stop may run before serverSocket is assigned, when close still sees null;
                    // this check returns, and the finally block then closes the new socket.
                    if (isStop) {
                        return;
                    }
                    listener.status(1);
                    socket = serverSocket.accept();
                    // 设备60秒内没有回答算失败
                    socket.setSoTimeout(60000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    if ("ACCEPT".equals(reader.readLine())) {
                        if (isStop) {
                            return;
                        }
                        listener.status(2);
                        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                        // writeInt is big-endian, as the protocol requires.
                        out.writeInt(firmware.length);
                        int sent = 0;
                        while (sent < firmware.length) {
                            int length = Math.min(4096, firmware.length - sent);
                            out.write(firmware, sent, length);
                            sent += length;
                            if (!isStop) {
                                // The long multiply avoids int overflow on large images, e.g. 8192
                                // of 10000 bytes sent gives 81.
                                listener.progress((int) (sent * 100L / firmware.length));
                            }
                        }
                        out.flush();
                        if ("SUCCESS".equals(reader.readLine())) {
                            status = 3;
                        }
                    }
                } catch (IOException e) {
                    status = -1;
                } finally {
                    close();
                }
                // After Stop no status is reported, not even the -1 caused by the closed socket.
                if (!isStop) {
                    listener.status(status);
                }
            }
        }).start();
    }

    /**
     * 停止服务；之后不再回调。
     */
    public void Stop() {
        isStop = true;
        close();
    }

    /**
     * Synchronized because Stop and the worker thread can both call it.
     */
    private synchronized void close() {
        try {
            if (socket != null) {
                socket.close();
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
        }
    }
}
