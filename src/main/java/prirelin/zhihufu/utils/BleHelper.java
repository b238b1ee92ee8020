/*
 * Drives a single Bluetooth LE device through a request and reply protocol and exposes it as
 * static calls. Init starts a worker thread that takes queued requests in order and runs each
 * through BleBase.cmd. That call blocks until the reply arrives, the request times out or the link
 * closes, and the worker then answers the request's delegate on its own thread. BleBase scans for
 * the device by name or bind ID, connects, subscribes to its characteristics and starts a
 * BleSendThread. The send thread splits each request into 20-byte packets and rewrites them until
 * a reply is assembled from notified frames. Context, the queue, the current BleBase and
 * connectStatus are shared static state, so Init must run before scanning, connecting or
 * requesting.
 */
package prirelin.zhihufu.utils;

import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Every field and method is static, so one request queue and one current connection exist per
 * process.
 */
public class BleHelper {
    /**
     * Set by Init and used to create every BluetoothClient, both for scanning and for each
     * connection attempt.
     */
    static Context context;
    /**
     * Used for scanning only; each BleBase creates and keeps its own client for connecting.
     */
    static BluetoothClient client;
    /**
     * The current connection. Each connectDevice call replaces it and Close sets it to null, after
     * which queued requests fail at once.
     */
    static BleBase bleBase;
    static BleHelperConnectDelegate connectDelegate;
    static BleHelperBatteryDelegate batteryDelegate;
    static int connectStatus;//0关闭状态，1连接中，2已连接
    static int maxRunNum = 1;//线程池数量
    /**
     * FIFO of pending requests, guarded by its own monitor. queueLock is a separate monitor that
     * the worker sleeps on and that request notifies.
     */
    static ArrayList<BleQueue> queueList;
    static Object queueLock;
    public enum BleRequestEnum {
        BleRequestOK,
        BleRequestError
    }
    /**
     * One connection attempt and its link. It holds the search client, the 16-second connect
     * timer, the map of in-flight requests keyed by sequence number and the send thread that
     * writes them. Reply frames arrive in the notify callback registered by
     * connectDevice(SearchResult), which completes entries in sendDic and wakes the caller blocked
     * in cmd.
     */
    static class BleBase {
        Context context;

        interface BleBaseDelegate {
            void connectStatus(BleBase base, int status);

            void buttonClick(BleBase base, int status);

            void receiveData(BleBase base, byte[] data);
        }
        interface BleOTADelegate {
            void response(int all, int current);
        }
        /**
         * Target passed to connect. A non-empty BindID takes precedence over Name when matching
         * advertised names. MAC and client are filled in once a match is found.
         */
        static class BleDevice {
            public String Name;
            public String BindID;
            public String MAC;
            public BluetoothClient client;
        }
        /**
         * The monitor that a caller of cmd waits on until its request completes or fails.
         */
        static class BleEvent {
            public Object lock;
        }
        /**
         * Request or reply at the BleBase level: cmd is the command number, data the payload (null
         * is sent as empty), and advData the sixth header byte of a reply.
         */
        static class BleCmd {
            public int cmd;
            public byte[] data;
            public byte advData;
        }
        /**
         * Reply being reassembled. allLength is the frame count announced by the first frame
         * received, and frameDic maps 1-based frame numbers to at most 14 payload bytes each.
         */
        static class BlePackage {
            public int allLength;
            public HashMap<Integer, byte[]> frameDic;
            public byte advData;

            /**
             * Joins frames 1..allLength in order into an array of allLength*14 bytes, so shorter
             * frames leave zero bytes at the end. Example: frames of 14 and 5 bytes give a 28-byte
             * array whose last 9 bytes are zero. It is called only after status 1 is set, which
             * requires all allLength frames to be present.
             */
            public byte[] getPackageData() {
                byte[] data = new byte[allLength * 14];
                int length = 0;
                for (int i = 0; i < allLength; i++) {
                    byte[] temp = frameDic.get(i + 1);
                    for (int j = 0; j < temp.length; j++) {
                        data[length + j] = temp[j];
                    }
                    length += temp.length;
                }
                return data;
            }
        }
        /**
         * One in-flight request, shared by the caller in cmd, the send thread and the notify
         * callback. status is 1 once a full reply is stored and 0 otherwise. sendTime 0 means not
         * yet written, and timeOutCount counts the writes so far.
         */
        static class BleSend {
            public int cmd;

            public byte[] data;

            public int sendIndex;

            public long sendTime;

            public BleEvent event;

            public int status;

            public BlePackage receivePackage;

            public int timeOutCount;

            public byte[] dataPacker;
        }
        /**
         * Background writer for the requests in sendDic, which is the same map object BleBase uses
         * until stop swaps in a new one. It sleeps on sendLock while the map is empty and polls
         * every 100 ms while a request is pending.
         */
        static class BleSendThread {
            public BluetoothClient client;
            public String mac;
            public UUID serviceID;
            public UUID write;
            boolean isRun;
            Object runLock = new Object();
            Object sendLock = new Object();

            public HashMap<Integer, BleSend> sendDic;

            public BleSendThread(){}

            /**
             * runLock turns a second start into a no-op while isRun is true, so each BleSendThread
             * runs one loop at a time.
             */
            public void start() {
                synchronized (runLock) {
                    if (isRun == true) {
                        return;
                    }

                    isRun = true;
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (isRun) {

                            BleSend[] sendList = null;
                            boolean isSleep;

                            // The snapshot is taken under the map's monitor, so the loop can work
                            // through it without holding the lock while the notify callback adds
                            // or removes entries.
                            synchronized (sendDic) {
                                if (sendDic.size() == 0) {
                                    isSleep = true;
                                } else {
                                    isSleep = false;
                                    sendList = new BleSend[sendDic.size()];
                                    sendDic.values().toArray(sendList);
                                }
                            }

                            // When idle, the loop waits until send() or stop() notifies sendLock.
                            // An interrupt ends the thread.
                            if (isSleep && isRun) {

                                try {
                                    synchronized (sendLock) {
                                        sendLock.wait();
                                    }
                                } catch (Exception e) {
                                    return;
                                }

                            } else {

                                while (isRun) {
                                    if (sendList.length <= 0)
                                        break;

                                    if (isRun == false)
                                        break;

                                    // Only the first entry of the snapshot is worked on. The loop
                                    // stays on it every 100 ms until it completes or fails, then
                                    // breaks to take a fresh snapshot. With one queue worker, cmd
                                    // blocks on each request, so the map normally holds a single
                                    // entry.
                                    BleSend send = sendList[0];

                                    // The notify callback has already completed this request and
                                    // woken its caller. The removal here only makes sure the entry
                                    // leaves the map.
                                    if (send.status == 1) {
                                        synchronized (sendDic) {
                                            sendDic.remove(send.sendIndex);
                                        }
                                        break;
                                    }

                                    if (send.sendTime == 0) {

                                        send.timeOutCount++;

                                        sendData(send);

                                        send.sendTime = System.currentTimeMillis();

                                    } else {

                                        // Retry timing, traced: the first write sets timeOutCount
                                        // to 1. Each 3-second timeout with the count at 5 or less
                                        // writes again and increments it. The request is therefore
                                        // written six times and fails on the check after the sixth
                                        // write, about 18 s after the first.
                                        if (System.currentTimeMillis() - send.sendTime >= 3000) {

                                            if (send.timeOutCount > 5) {

                                                synchronized (sendDic) {
                                                    sendDic.remove(send.sendIndex);
                                                }

                                                // Status 0 makes the blocked cmd return null once it
                                                // wakes.
                                                send.status = 0;

                                                synchronized (send.event.lock) {
                                                    send.event.lock.notifyAll();
                                                }
                                                // The request has failed; the next ones are read
                                                // from sendDic again.
                                                break;

                                            } else {
                                                send.timeOutCount++;

                                                sendData(send);

                                                send.sendTime = System.currentTimeMillis();
                                            }
                                        }

                                    }

                                    // Poll interval. Timeouts are noticed up to 100 ms late.
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception e) {

                                    }

                                }

                                // Pause before taking a fresh snapshot after the inner loop
                                // breaks.
                                try {
                                    Thread.sleep(100);
                                } catch (Exception e) {

                                }

                            }

                        }
                    }
                }).start();
            }
            /**
             * Replacing the thread's map instead of clearing it leaves BleBase's own sendDic
             * intact, so close can still wake each pending request. The notify wakes an idle loop
             * so it sees isRun false and exits.
             */
            public void stop() {
                sendDic = new HashMap<>();

                isRun = false;

                synchronized (sendLock) {
                    sendLock.notifyAll();
                }
            }
            /**
             * Called by cmd right after it puts a request into sendDic, to wake an idle loop.
             */
            public void send() {
                synchronized (sendLock) {
                    sendLock.notifyAll();
                }
            }

            /**
             * Splits data into 14-byte chunks and writes each as a 20-byte packet. Byte 0 is 0xab,
             * byte 1 the command, byte 2 the sequence number, byte 3 the packet count, byte 4 the
             * 1-based packet number, byte 5 zero, and bytes 6..19 the chunk. Example: 30 bytes
             * make 3 packets carrying 14, 14 and 2 bytes, the last one padded with zeros. Write
             * results are ignored; a reply that never completes leads the loop to write every
             * packet again.
             */
            public void sendData(final BleSend sendData) {
                int packageNum = sendData.data.length / 14 + (sendData.data.length % 14 == 0 ? 0 : 1);

                // Empty data still sends one header-only packet, so the command reaches the
                // device.
                if (packageNum == 0) {
                    packageNum = 1;
                }

                for (int i = 0; i < packageNum; i++) {

                    int length = 14;

                    if ((i + 1) * 14 > sendData.data.length) {
                        length = sendData.data.length - i * 14;
                    }

                    byte[] data = new byte[20];

                    for (int j = 0; j < length; j++) {
                        data[j + 6] = sendData.data[i * 14 + j];
                    }

                    data[0] = (byte) 0xab;
                    data[1] = (byte) sendData.cmd;
                    data[2] = (byte) sendData.sendIndex;
                    data[3] = (byte) packageNum;
                    data[4] = (byte) (i + 1);
                    data[5] = 0;

                    client.write(mac, serviceID, write, data, new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {

                        }
                    });

                }
            }
        }
        boolean isRun;
        Object bleStatusLock;
        /**
         * Connection state reported to the delegate: 0 before any outcome, 1 connected, -1 closed
         * by close(), and -2 for a search, connect or link failure.
         */
        int bleStatus;
        Timer connectTimeOut;
        /**
         * Sequence number of the last request. It wraps from 255 to 0 so it fits header byte 2,
         * which is how replies are matched back to requests.
         */
        int sendIndex;
        Object sendIndexLock;
        Object sendLock;
        boolean isUpdate;
        /**
         * updateWrite and updateService are taken from the second-to-last GATT service on connect.
         */
        UUID updateWrite;
        UUID updateService;
        UUID updateNotify;
        BleDevice connectDevice;
        BleBaseDelegate delegate;
        BluetoothClient client;
        /**
         * In-flight requests by sequence number. The send thread shares this map and the notify
         * callback reads it, with access guarded by synchronizing on the map itself.
         */
        HashMap<Integer, BleSend> sendDic;
        BleSendThread sendThread;
        String mac;

        /**
         * Nothing connects until connect is called; the client and send thread are created later.
         */
        public BleBase(Context context, BleBaseDelegate _delegate) {
            delegate = _delegate;
            sendIndex = 0;
            sendIndexLock = new Object();
            bleStatusLock = new Object();
            bleStatus = 0;
            sendDic = new HashMap<>();
            sendLock = new Object();
            this.context = context;
        }
        // 连接BLE
        public void connect(final BleDevice connectDevice) {

            // Requests left over from a previous attempt are dropped from the map before the new
            // attempt starts.
            synchronized (bleStatusLock) {
                synchronized (sendDic) {
                    sendDic.clear();
                }
                bleStatus = 0;
            }

            // The old link is dropped; the phone's Bluetooth stays on.
            if (client != null) {
                client.stopSearch();

                if (this.connectDevice != null) {
                    if (this.connectDevice.client != null) {
                        this.connectDevice.client.disconnect(this.connectDevice.MAC);
                    }
                }
            }

            if (connectTimeOut != null)
                connectTimeOut.cancel();

            this.connectDevice = connectDevice;
            // Each attempt gets its own client, which connectDevice later stores on the device so
            // a later connect or close can disconnect it.
            this.client = new BluetoothClient(context);
            this.connectTimeOut = new Timer();
            // Not found and linked in time (8 s to search and 8 s to link, as ZHFBlueToothUtils
            // allows): the connect fails. connectSuccess cancels this.
            this.connectTimeOut.schedule(new TimerTask() {
                @Override
                public void run() {
                    BleBase.this.client.stopSearch();
                    bleStatus = -2;
                    if (delegate != null) {
                        delegate.connectStatus(BleBase.this, bleStatus);
                    }
                }
            }, 16000);

            // The scan length is set far beyond the 16-second timer, so the scan ends either when
            // a match calls stopSearch or when the timer fires.
            SearchRequest sr = new SearchRequest.Builder()
                    .searchBluetoothLeDevice(9999999)
                    .build();

            client.search(sr, new SearchResponse() {
                @Override
                public void onSearchStarted() {

                }

                @Override
                public void onDeviceFounded(SearchResult device) {
                    // Advertised names may take the form name!@bindID. "lamp!@A1" gives name lamp
                    // and bindID A1, while a name without the marker leaves bindID empty.
                    String deviceName = device.getName();
                    String bindID = "";
                    String name;

                    if (deviceName.contains("!@")) {
                        bindID = deviceName.split("!@")[1];
                        name = deviceName.split("!@")[0];
                    }else{
                        name=deviceName;
                    }
                    // A non-empty BindID is matched exactly and Name is then ignored; otherwise a
                    // non-empty Name is matched. With both empty nothing matches, and the timer
                    // reports -2.
                    if (BleBase.this.connectDevice.BindID != null && !BleBase.this.connectDevice.BindID.equals("")) {
                        if (bindID.equals(BleBase.this.connectDevice.BindID)) {
                            BleBase.this.client.stopSearch();
                            connectDevice(device);
                        }
                    }else{
                        if (BleBase.this.connectDevice.Name != null && !BleBase.this.connectDevice.Name.equals("")) {
                            if (name.equals(BleBase.this.connectDevice.Name)) {
                                BleBase.this.client.stopSearch();
                                connectDevice(device);
                            }
                        }
                    }
                }

                @Override
                public void onSearchStopped() {

                }

                @Override
                public void onSearchCanceled() {

                }
            });

        }
        // 关闭连接
        public void close() {
            // The order matters. destroy first swaps in a no-op delegate, so the disconnect and
            // the cancelled timer report nothing further. Then the send thread stops, and every
            // request still in sendDic is woken with status 0, so each blocked cmd returns null.
            synchronized (bleStatusLock) {
                destroy();
                if (connectDevice != null && connectDevice.client != null) {
                    connectDevice.client.disconnect(connectDevice.MAC);
                }

                if (connectTimeOut != null) {
                    connectTimeOut.cancel();
                    connectTimeOut = null;
                }

                bleStatus = -1;

                // 停止发送线程
                if (sendThread != null) {
                    sendThread.stop();
                }

                // 停止所有请求
                BleSend[] sendList = new BleSend[sendDic.size()];
                sendDic.values().toArray(sendList);
                for (BleSend send : sendList) {

                    send.status = 0;

                    synchronized (send.event.lock) {
                        send.event.lock.notifyAll();
                    }
                }
            }
        }
        // 请求
        public BleCmd cmd(BleCmd cmd) {
            // Runs one request synchronously. It assigns a sequence number, queues the request in
            // sendDic for the send thread and blocks until one of three things happens: the notify
            // callback completes it, the send thread gives up, or close wakes it. It returns the
            // reassembled reply, or null on failure, on interruption or before the link is ready.
            int _sendIndex;

            synchronized (bleStatusLock) {
                sendIndex++;
                if (sendIndex > 255) {
                    sendIndex = 0;
                }
                _sendIndex = sendIndex;
            }

            // Before the services are found there is no send thread: the request fails.
            if (sendThread == null) {
                return null;
            }

            BleSend send = new BleSend();

            send.cmd = cmd.cmd;
            send.sendTime = 0;
            send.sendIndex = _sendIndex;

            // A null payload goes out as one header-only packet (see sendData).
            if (cmd.data == null) {
                send.data = new byte[]{};
            } else {
                send.data = cmd.data;
            }

            send.event = new BleEvent();
            send.event.lock = new Object();
            send.timeOutCount = 0;
            send.status = 0;

            // The lock is held from before the request is queued until wait releases it, so a reply
            // or timeout cannot notify before this waits.
            try {
                synchronized (send.event.lock) {
                    synchronized (sendDic) {
                        sendDic.put(_sendIndex, send);
                    }

                    sendThread.send();

                    send.event.lock.wait();
                }
            } catch (Exception e) {

            }

            BleCmd reply;
            // Status 0 covers a timeout, a close and an interrupted wait.
            if (send.status == 1) {
                reply = new BleCmd();

                reply.cmd = send.cmd;
                reply.data = send.receivePackage.getPackageData();
                reply.advData = send.receivePackage.advData;
            } else {
                reply = null;
            }

            return reply;

        }
        // 开始OTA
        public void startOTA(byte[] firmware, BleOTADelegate delegate) {
        }
        //销毁所有监听
        public void destroy() {
            // Callbacks that arrive after this reach empty methods, so the null checks at each
            // call site still pass and nothing is reported.
            delegate = new BleBaseDelegate() {
                @Override
                public void connectStatus(BleBase base, int status) {

                }

                @Override
                public void buttonClick(BleBase base, int status) {

                }

                @Override
                public void receiveData(BleBase base, byte[] data) {

                }
            };
        }
        /**
         * Wires up the found device. It builds a notify handler for every subscribed
         * characteristic and registers a status listener. It then connects, and on success picks
         * the last two GATT services by position, subscribes to their characteristics, starts a
         * send thread on the write characteristic and reports success.
         */
        void connectDevice(SearchResult device) {
            BleNotifyResponse notify = new BleNotifyResponse() {
                @Override
                public void onNotify(UUID service, UUID character, byte[] value) {
                    // This branch handles one fixed characteristic of the update service. A
                    // non-zero byte 5 when byte 2 is 1, or a non-zero byte 3, clears isRun; in
                    // either case sendLock is notified.
                    if (character.toString().toLowerCase().equals("003784cf-f7e3-55b4-6c4c-9fd140100a16")) {
                        //处理更新的状态
                        if (value.length > 5 && value[2] == 1) {
                            if (value[5] != 0) {
                                isRun = false;
                            }
                        }

                        if (value.length > 3 && value[3] != 0) {
                            isRun = false;
                        }
                        synchronized (sendLock) {
                            sendLock.notifyAll();
                        }
                    } else if (character.toString().toLowerCase().equals("d44bc439-abfd-45a2-b575-925416129601")) {

                        // Reply frames carry a 6-byte header, so anything shorter is ignored.
                        if (value == null || value.length < 6) {
                            return;
                        }
                        byte[] headData = new byte[6];
                        byte[] frameData = new byte[value.length - 6];

                        System.arraycopy(value, 0, headData, 0, 6);
                        System.arraycopy(value, 6, frameData, 0, value.length - 6);
                        if (headData[0] == (byte) 0xba) {
                            // 有帧头
                            int cmd = headData[1] & 0xff & 0x7f;
                            int sendIndex = headData[2] & 0xff;
                            int frameSize = headData[3] & 0xff;
                            int frameIndex = headData[4] & 0xff;

                            BleSend sendModel = null;

                            synchronized (sendDic) {
                                sendModel = sendDic.get(sendIndex);
                            }

                            // Frames whose sequence number has no pending request, or whose
                            // command differs, are dropped. This includes late frames of a request
                            // that has already completed or failed.
                            if (sendModel != null && sendModel.cmd == cmd) {

                                // The first frame to arrive, whatever its number, fixes the frame
                                // count and advData for the whole reply.
                                if (sendModel.receivePackage == null) {
                                    sendModel.receivePackage = new BlePackage();
                                    sendModel.receivePackage.allLength = frameSize;
                                    sendModel.receivePackage.frameDic = new HashMap<>();
                                    sendModel.receivePackage.advData = headData[5];
                                }

                                int allLength = sendModel.receivePackage.allLength;

                                // Out-of-range numbers, frames over 14 bytes and duplicates are
                                // ignored, so the count below reaches allLength only when each
                                // number 1..allLength has arrived once. Example: frameSize 2 needs
                                // frames 1 and 2, in either order.
                                if (frameIndex >= 1 && frameIndex <= allLength && frameData.length <= 14
                                        && !sendModel.receivePackage.frameDic.containsKey(frameIndex)) {
                                    sendModel.receivePackage.frameDic.put(frameIndex, frameData);

                                    if (sendModel.receivePackage.frameDic.size() == allLength) {
                                        // Status is set before the notify so the caller sees 1
                                        // when it wakes. Removing the entry stops the send
                                        // thread's retries.
                                        sendModel.status = 1;

                                        synchronized (sendDic) {
                                            sendDic.remove(sendIndex);
                                        }

                                        synchronized (sendModel.event.lock) {
                                            sendModel.event.lock.notifyAll();
                                        }

                                    }

                                }
                            }

                        }
                    } else if (character.toString().toLowerCase().equals("d44bc439-abfd-45a2-b575-925416129602")) {
                        // 硬件按键按下时通知
                        if (value != null && value.length > 1 && (value[1] & 0x00ff) == 0x8a) {

                            if (delegate != null) {
                                delegate.buttonClick(BleBase.this, 1);
                            }

                        }

                    } else {
                        // Notifications from any other subscribed characteristic go to the
                        // delegate unchanged.
                        if (delegate != null) {
                            delegate.receiveData(BleBase.this, value);
                        }
                    }

                }

                @Override
                public void onResponse(int code) {

                }
            };

            // The device keeps this attempt's client, so the next connect or close can disconnect
            // it by MAC.
            connectDevice.client = client;
            connectDevice.MAC = device.getAddress();

            connectDevice.client.registerConnectStatusListener(device.getAddress(), new BleConnectStatusListener() {
                @Override
                public void onConnectStatusChanged(String mac, int status) {

                    // 16 表示已连接
                    if (status != 16) {
                        //判断是不是连接失败了

                        bleStatus = -2;

                        // Any status other than 16 is reported as -2, including one that arrives
                        // after a successful connection.
                        if (delegate != null) {
                            delegate.connectStatus(BleBase.this, bleStatus);
                        }
                    }
                }
            });


            connectDevice.client.connect(device.getAddress(), new BleConnectResponse() {
                @Override
                public void onResponse(int code, BleGattProfile data) {
                    if (code == 0) {

                        List<BleGattService> services = data.getServices();

                        // Services are chosen by position, not by UUID: the last one carries
                        // commands and replies, and the one before it the update characteristics.
                        // The profile needs at least two services.
                        BleGattService updateService = services.get(services.size() - 2);
                        BleGattService service = services.get(services.size() - 1);

                        BleBase.this.updateService = updateService.getUUID();

                        List<BleGattCharacter> updateCharacteristics = updateService.getCharacters();

                        List<BleGattCharacter> characteristics = service.getCharacters();

                        //倒数第二个服务用于更新蓝牙的固件
                        for (int i = 0; i < updateCharacteristics.size(); i++) {
                            BleGattCharacter c = updateCharacteristics.get(i);
                            // The update characteristic with this UUID is kept for writing; every
                            // other characteristic in that service is subscribed to.
                            if (c.getUuid().toString().toLowerCase().equals("013784cf-f7e3-55b4-6c4c-9fd140100a16")) {
                                BleBase.this.updateWrite = c.getUuid();
                            } else {
                                connectDevice.client.notify(connectDevice.MAC, updateService.getUUID(), c.getUuid(), notify);
                            }
                        }

                        for (int i = 0; i < characteristics.size(); i++) {
                            BleGattCharacter c = characteristics.get(i);

                            // The characteristic with this UUID becomes the write target. A send
                            // thread from an earlier connect is stopped before the new one starts.
                            if (c.getUuid().toString().toLowerCase().equals("d44bc439-abfd-45a2-b575-925416129600")) {

                                if (sendThread != null) {
                                    sendThread.stop();
                                    sendThread = null;
                                }

                                sendThread = new BleSendThread();

                                sendThread.client = connectDevice.client;
                                sendThread.mac = connectDevice.MAC;
                                sendThread.write = c.getUuid();
                                sendThread.serviceID = service.getUUID();

                                // The thread gets the same map that cmd fills and the notify
                                // callback empties.
                                sendThread.sendDic = sendDic;

                                sendThread.start();

                            } else {
                                connectDevice.client.notify(connectDevice.MAC, service.getUUID(), c.getUuid(), notify);
                            }

                        }


                        //连接完成
                        connectSuccess();

                    } else {
                        //判断是不是连接失败了

                        bleStatus = -2;

                        if (delegate != null) {
                            delegate.connectStatus(BleBase.this, bleStatus);
                        }
                    }
                }
            });

        }
        //连接成功
        void connectSuccess() {
            // The timer is cancelled first so it cannot report -2 after success has been reported.
            if (connectTimeOut != null) {
                connectTimeOut.cancel();
                connectTimeOut = null;
            }
            synchronized (bleStatusLock) {
                bleStatus = 1;
                if (delegate != null) {
                    delegate.connectStatus(this, bleStatus);
                }
            }
        }
    }
    /**
     * Queue-level request. cmd is a signed byte and is widened to 0..255 before it reaches
     * BleBase.
     */
    static class BleRequest {
        public byte cmd;
        public byte data[];
    }
    /**
     * Result handed to each command's callback. data and advData are set only with BleRequestOK.
     */
    static class BleResponse {
        public BleRequestEnum status;
        public byte data[];
        public byte advData;
    }
    /**
     * Pairs a request with the callback the worker calls with its result.
     */
    static class BleQueue {
        public BleRequest request;
        public BleResponseDelegate delegate;
    }
    interface BleResponseDelegate {
        void response(BleResponse response);
    }

    public interface BleHelperScanDelegate {
        void scan(ArrayList<Device> list);
    }
    public interface BleHelperConnectDelegate {
        void response(boolean isConnect);
    }


    public static class Device {
        public String Name;
        public String BindID;
    }

    /**
     * Rebuilt by each StartScan and handed to its delegate.
     */
    static ArrayList<Device> deviceList;

    /**
     * Connecting while already connected reports true at once, without checking the target.
     * Otherwise any previous BleBase is closed, which fails its pending requests, before a new one
     * starts searching. Status 1 from BleBase maps to connectStatus 2 and true. Any other status
     * closes the BleBase, which silences its later reports, and maps to 0 and false.
     */
    static void connectDevice(String Name, String BindID, final BleHelperConnectDelegate delegate) {
        if (connectStatus == 2) {
            if (delegate != null) {
                delegate.response(true);
            }
            return;
        }

        connectStatus = 1;

        BleBase.BleDevice device = new BleBase.BleDevice();
        device.BindID = BindID;
        device.Name = Name;

        // A previous connection's send thread and link are closed first.
        if (bleBase != null) {
            bleBase.close();
        }
        bleBase = new BleBase(context, new BleBase.BleBaseDelegate() {
            @Override
            public void connectStatus(BleBase base, int status) {
                if (status == 1) {
                    connectStatus = 2;
                    if (delegate != null) {
                        delegate.response(true);
                    }
                } else {
                    base.close();
                    connectStatus = 0;
                    if (delegate != null) {
                        delegate.response(false);
                    }
                }
            }

            @Override
            public void buttonClick(BleBase base, int status) {

            }

            @Override
            public void receiveData(BleBase base, byte[] data) {

            }
        });

        bleBase.connect(device);
    }

    /**
     * Worker loop. It takes requests in FIFO order and runs each to completion with the blocking
     * BleBase.cmd, so with maxRunNum 1 requests never overlap on the link. Delegates run on this
     * thread. A delegate that queues a follow-up request, as Version does, only adds to the list,
     * and the new request runs after the current one returns.
     */
    static void runQueueThread() {
        while (true) {
            BleQueue queueModel = null;

            synchronized (queueList) {
                if (queueList.size() > 0) {
                    queueModel = queueList.get(0);
                    queueList.remove(0);
                }
            }

            if (queueModel == null) {
                // 没有请求，休眠
                try {

                    // Checked again under queueLock: a request added since is not waited past.
                    synchronized (queueLock) {
                        if (queueList.isEmpty()) {
                            queueLock.wait();
                        }
                    }

                } catch (Exception e) {

                }
            } else {
                // 有请求，开始处理
                if (bleBase == null) {
                    // With no connection, the request is answered with an error without touching
                    // Bluetooth.
                    BleResponse response = new BleResponse();
                    response.status = BleRequestEnum.BleRequestError;
                    response.data = null;

                    queueModel.delegate.response(response);

                } else {
                    BleBase.BleCmd requestCmd = new BleBase.BleCmd();
                    // The mask reads the byte as unsigned: (byte)0xF0 is -16 but becomes 240 here.
                    requestCmd.cmd = queueModel.request.cmd & 0x00ff;
                    requestCmd.data = queueModel.request.data;

                    // Blocks this worker until a reply arrives, the request fails or the link
                    // closes.
                    BleBase.BleCmd responseCmd = bleBase.cmd(requestCmd);

                    if (responseCmd == null) {

                        BleResponse response = new BleResponse();
                        response.status = BleRequestEnum.BleRequestError;
                        response.data = null;

                        queueModel.delegate.response(response);


                    } else {

                        BleResponse response = new BleResponse();
                        response.status = BleRequestEnum.BleRequestOK;
                        response.data = responseCmd.data;
                        response.advData = responseCmd.advData;

                        queueModel.delegate.response(response);

                    }

                }

            }

        }
    }
    // 发送请求
    static void request(BleRequest request, BleResponseDelegate delegate) {


        // Only enqueues the request; the response arrives later on the worker thread.
        BleQueue model = new BleQueue();
        model.request = request;
        model.delegate = delegate;//操作对应的返回值


        synchronized (queueList) {
            queueList.add(model);
        }
        // The notify happens under queueLock after the add. A worker checking isEmpty under the
        // same lock therefore either sees the request or is already waiting and gets woken.
        synchronized (queueLock) {

            queueLock.notifyAll();
        }

    }
    /**
     * Must run before any other call. It stores the context and delegates, creates the queue and
     * its lock, and starts maxRunNum worker threads that loop forever.
     */
    public static void Init(Context context, BleHelperConnectDelegate connectDelegate, BleHelperBatteryDelegate batteryDelegate) {
        BleHelper.context = context;
        BleHelper.connectDelegate = connectDelegate;
        BleHelper.batteryDelegate = batteryDelegate;

        queueList = new ArrayList<>();
        queueLock = new Object();

        for (int i = 0; i < maxRunNum; i++) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runQueueThread();
                }
            }).start();
        }
    }
    /**
     * Each scan starts a fresh list and stops the previous scan. Only names containing !@ are
     * listed, one entry per bind ID, skipping empty names. The delegate receives the same growing
     * list after each addition.
     */
    public static void StartScan(final BleHelperScanDelegate delegate) {
        deviceList = new ArrayList<>();
        StopScan();

        client = new BluetoothClient(context);

        SearchRequest sr = new SearchRequest.Builder()
                .searchBluetoothLeDevice(99999999)
                .build();

        client.search(sr, new SearchResponse() {
            @Override
            public void onSearchStarted() {
                //开始扫描...
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                String deviceName = device.getName();

                if (deviceName.contains("!@")) {
                    String name = deviceName.split("!@")[0];
                    String bindID = deviceName.split("!@")[1];

                    boolean isAdd = true;

                    for (Device v : deviceList) {
                        // A bind ID seen earlier in this scan is not added again.
                        if (v.BindID.equals(bindID)) {
                            isAdd = false;
                            break;
                        }
                    }

                    if (isAdd && name != null && !name.equals("")) {
                        Device _device = new Device();

                        _device.Name = name;
                        _device.BindID = bindID;

                        deviceList.add(_device);

                        if (delegate != null) {
                            delegate.scan(deviceList);
                        }
                    }
                }

            }

            @Override
            public void onSearchStopped() {
                //停止扫描...
            }

            @Override
            public void onSearchCanceled() {
                //取消扫描...
            }
        });
    }
    /**
     * Nulls the client, so a second call does nothing.
     */
    public static void StopScan() {
        if (client != null) {
            client.stopSearch();
            client = null;
        }
    }

    /**
     * Connect and ConnectByName report through the delegate given to Init.
     */
    public static void Connect(String BindID) {
        connectDevice(null, BindID, connectDelegate);
    }
    public static void ConnectByName(String Name) {
        connectDevice(Name, null, connectDelegate);
    }
    public static int ConnectStatus() {
        return connectStatus;
    }
    /**
     * After this call, queued requests fail at once because bleBase is null.
     */
    public static void Close() {
        connectStatus = 0;
        if (bleBase != null) {
            bleBase.close();
        }
        bleBase = null;
    }


    public interface BleHelperBindDelegate {
        void response(boolean isOK, BleRequestEnum status);
    }
    /**
     * Command 1 with no payload. Success only means a reply arrived.
     */
    public static void Bind(final BleHelperBindDelegate delegate) {
        BleRequest request = new BleRequest();
        request.cmd = 1;
        request(request, new BleResponseDelegate() {
            @Override
            public void response(BleResponse response) {
                if (response.status == BleRequestEnum.BleRequestOK) {
                    //得到返回值，进行其他操作
                    if (delegate != null) {
                        delegate.response(true, response.status);
                    }
                } else {
                    if (delegate != null) {
                        delegate.response(false, response.status);
                    }
                }
            }
        });
    }
    public interface BleHelperApDelegate {
        void response(String SSID, String Password, BleRequestEnum status);
    }
    /**
     * Command 4. The reply holds the SSID and password separated by a zero byte.
     */
    public static void AP(final BleHelperApDelegate delegate) {
        BleRequest request = new BleRequest();
        request.cmd = 4;
        request(request, new BleResponseDelegate(){
            @Override
            public void response(BleResponse response) {
                if (response.status == BleRequestEnum.BleRequestOK) {

                    String separator = null;
                    String str = null;
                    try {
                        separator = new String(new byte[]{0}, "UTF-8");
                        str = new String(response.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {

                    }

                    // Example: reply bytes "net", 0, "pw", 0, 0 give ssid "net" and password "pw".
                    // The -1 limit keeps empty fields, so an empty SSID still leaves the password
                    // at index 1.
                    if (str != null) {
                        String ssid = str.split(separator)[0];
                        String password = str.split(separator, -1)[1];

                        if (delegate != null) {
                            delegate.response(ssid, password, response.status);
                        }
                    } else {
                        if (delegate != null) {
                            delegate.response(null, null, response.status);
                        }
                    }
                } else {
                    if (delegate != null) {
                        delegate.response(null, null, response.status);
                    }
                }
            }
        });
    }
    public interface BleHelperBatteryDelegate {
        void response(boolean isCharging, int level, BleRequestEnum status);
    }
    /**
     * Command 2. Reply byte 0 non-zero means charging, and byte 1 is the level read unsigned.
     * Example: {1, 0x5A} gives charging at level 90.
     */
    public static void Battery(final BleHelperBatteryDelegate delegate) {
        BleRequest request = new BleRequest();
        request.cmd = 2;
        request(request, new BleResponseDelegate() {
            @Override
            public void response(BleResponse response) {
                if (response.status == BleRequestEnum.BleRequestOK) {
                    //得到返回值，进行其他操作
                    if (delegate != null) {
                        delegate.response(response.data[0] != 0, response.data[1] & 0x00ff, response.status);
                    }
                } else {
                    if (delegate != null) {
                        delegate.response(false, 0, response.status);
                    }
                }
            }
        });
    }
    public interface BleHelperStaDelegate {
        void response(String IP, BleRequestEnum status);
    }

    /**
     * Command 3 with a payload of SSID bytes, a zero byte, then password bytes, encoded in the
     * platform default charset. Example: "ab" and "cd" give a, b, 0, c, d.
     */
    public static void STA(String SSID, String Password, final BleHelperStaDelegate delegate) {
        byte[] ssidData = SSID.getBytes();
        byte[] passwordData = Password.getBytes();

        byte[] data = new byte[ssidData.length + passwordData.length + 1];

        System.arraycopy(ssidData, 0, data, 0, ssidData.length);
        // A zero byte between them separates SSID and password.
        System.arraycopy(passwordData, 0, data, ssidData.length + 1, passwordData.length);

        BleRequest request = new BleRequest();
        request.cmd = 3;
        request.data = data;
        request(request, new BleResponseDelegate() {
            @Override
            public void response(BleResponse response) {

                if (response.status == BleRequestEnum.BleRequestOK) {

                    // The reply holds the SSID up to a zero byte and then four IP bytes. This scan
                    // finds that zero byte.
                    int index = 0;

                    for (; response.data[index] != 0; index++) {
                    }

                    byte[] ssidData = new byte[index];
                    System.arraycopy(response.data, 0, ssidData, 0, index);

                    String ssid = new String(ssidData);

                    //得到4位ip地址，4位ip地址
                    byte[] ipData = new byte[4];

                    //--->pszIP[x]，IP的长度固定只有四位，所以一次取出4个字节
                    System.arraycopy(response.data, index + 1, ipData, 0, 4);

                    //把第一to4位依次转化为十进制的整型
                    Integer a = ipData[0] & 0xff;
                    Integer b = ipData[1] & 0xff;
                    Integer c = ipData[2] & 0xff;
                    Integer d = ipData[3] & 0xff;

                    String ip = a.toString() + "." + b.toString() + "." + c.toString() + "." + d.toString();

                    if (delegate != null) {
                        delegate.response(ip, response.status);
                    }
                } else {
                    if (delegate != null) {
                        delegate.response(null, response.status);
                    }
                }
            }
        });
    }
    public interface BleHelperWiFiStatusDelegate {
        void response(int model, String WiFiName, String WiFiPassword, String WiFiIP, BleRequestEnum status);
    }
    /**
     * Command 7, where the reply's advData selects the layout. 0 reports mode 0 with no details. 1
     * parses SSID, a zero byte and four IP bytes, as STA does. 2 parses SSID and password split by
     * a zero byte, as AP does. Any other value reports -1.
     */
    public static void WiFiStatus(final BleHelperWiFiStatusDelegate delegate) {
        BleRequest request = new BleRequest();
        request.cmd = 7;
        request(request, new BleResponseDelegate() {
            @Override
            public void response(BleResponse response) {

                if (response.status == BleRequestEnum.BleRequestOK) {

                    int type = response.advData;

                    if (type == 0) {
                        if (delegate != null) {
                            delegate.response(0, null, null, null, response.status);
                        }
                    } else if (type == 1) {

                        int index = 0;

                        for (; response.data[index] != 0; index++) {
                        }

                        byte[] ssidData = new byte[index];

                        System.arraycopy(response.data, 0, ssidData, 0, index);

                        String ssid = new String(ssidData);

                        //得到4位ip地址，4位ip地址
                        byte[] ipData = new byte[4];

                        //--->pszIP[x]，IP的长度固定只有四位，所以一次取出4个字节
                        System.arraycopy(response.data, index + 1, ipData, 0, 4);

                        //把第一to4位依次转化为十进制的整型
                        Integer a = ipData[0] & 0xff;
                        Integer b = ipData[1] & 0xff;
                        Integer c = ipData[2] & 0xff;
                        Integer d = ipData[3] & 0xff;

                        String ip = a.toString() + "." + b.toString() + "." + c.toString() + "." + d.toString();

                        if (delegate != null) {
                            delegate.response(1, ssid, null, ip, response.status);
                        }
                    } else if (type == 2) {

                        String separator = null;
                        String str = null;
                        try {
                            separator = new String(new byte[]{0}, "UTF-8");
                            str = new String(response.data, "UTF-8");
                        } catch (UnsupportedEncodingException e) {

                        }

                        if (str != null) {
                            String ssid = str.split(separator)[0];
                            String password = str.split(separator, -1)[1];

                            if (delegate != null) {
                                delegate.response(2, ssid, password, "192.168.2.103", response.status);
                            }
                        } else {
                            if (delegate != null) {
                                delegate.response(-1, null, null, null, response.status);
                            }
                        }
                    } else {
                        if (delegate != null) {
                            delegate.response(-1, null, null, null, response.status);
                        }
                    }
                } else {
                    if (delegate != null) {
                        delegate.response(-1, null, null, null, response.status);
                    }
                }
            }
        });
    }
    public interface BleHelperStartOv788Delegate {
        void response(boolean isOrder, BleRequestEnum status);
    }
    /**
     * Command 9 with flag as a single byte. isOrder is true when the reply's first byte, read
     * unsigned, equals flag, so a flag in 0..255 that is echoed back counts as accepted.
     */
    public static void StartOv788(final int flag, final BleHelperStartOv788Delegate delegate) {
        final byte data[] = new byte[]{(byte) flag};

        BleRequest request = new BleRequest();
        request.cmd = 9;
        request.data = data;
        request(request, new BleResponseDelegate() {
            @Override
            public void response(BleResponse response) {
                if (response.status == BleRequestEnum.BleRequestOK) {
                    if (delegate != null) {
                        delegate.response((response.data[0] & 0x00ff) == flag, response.status);
                    }
                } else {
                    if (delegate != null) {
                        delegate.response(false, response.status);
                    }
                }
            }
        });
    }
    public interface BleHelperMacDelegate {
        void response(String mac, BleRequestEnum status);
    }
    public static void Mac(final BleHelperMacDelegate delegate) {
        BleRequest request = new BleRequest();
        request.cmd = 12;
        request(request, new BleResponseDelegate() {
            @Override
            public void response(BleResponse response) {
                if (response.status != BleRequestEnum.BleRequestOK) {
                    if (delegate != null) {
                        delegate.response(null, response.status);
                    }
                }
            }
        });
    }
    public interface BleHelperUpdateCoreDelegate {
        void response(Boolean isOrder, BleRequestEnum status);
    }
    public static void UpdateCore(String IP, int Port, final BleHelperUpdateCoreDelegate delegate) {
        BleRequest request = new BleRequest();
        request.cmd = 0x0f;

        byte data[] = new byte[6];

        String ipList[] = IP.split("\\.");

        data[0] = (byte) Integer.valueOf(ipList[0]).intValue();
        data[1] = (byte) Integer.valueOf(ipList[1]).intValue();
        data[2] = (byte) Integer.valueOf(ipList[2]).intValue();
        data[3] = (byte) Integer.valueOf(ipList[3]).intValue();

        data[4] = (byte) ((Port >> 8) & 0xff);
        data[5] = (byte) (Port & 0xff);

        request.data = data;

        request(request, new BleResponseDelegate() {
            @Override
            public void response(BleResponse response) {
                if (response.status == BleRequestEnum.BleRequestOK) {
                    if (delegate != null) {
                        delegate.response(true, response.status);
                    }
                } else {
                    if (delegate != null) {
                        delegate.response(false, response.status);
                    }
                }
            }
        });
    }
    public interface BleHelperUpdateBleDelegate {
        void response(int all, int current);
    }
    public static void UpdateBle(byte[] firmware, final BleHelperUpdateBleDelegate delegate) {

    }
    public interface BleHelperVersionDelegate {
        void response(String versionBLE, String  versionCore, BleRequestEnum status);
    }
    /**
     * Two chained requests: StartOv788(1) must be echoed before command 14 is queued from inside
     * its callback. Reply bytes 0..2 form the BLE version and bytes 3..5 the core version;
     * {1,2,3,0,9,4} gives "1.2.3" and "0.9.4". A refused or failed start reports nulls with its
     * status.
     */
    public static void Version(final BleHelperVersionDelegate delegate) {
        // 获取版本号先开启788
        StartOv788(1, new BleHelperStartOv788Delegate() {
            @Override
            public void response(boolean isOrder, BleRequestEnum status) {
                if (isOrder) {
                    BleRequest request = new BleRequest();
                    request.cmd = 14;

                    byte data[] = new byte[6];

                    request.data = data;

                    request(request, new BleResponseDelegate() {
                        @Override
                        public void response(BleResponse response) {
                            if (response.status == BleRequestEnum.BleRequestOK) {
                                Integer a = response.data[0] & 0xff;
                                Integer b = response.data[1] & 0xff;
                                Integer c = response.data[2] & 0xff;

                                String ble = a.toString() + "." + b.toString() + "." + c.toString();

                                a = response.data[3] & 0xff;
                                b = response.data[4] & 0xff;
                                c = response.data[5] & 0xff;

                                String core = a.toString() + "." + b.toString() + "." + c.toString();

                                if (delegate != null) {
                                    delegate.response(ble, core, response.status);
                                }
                            } else {
                                if (delegate != null) {
                                    delegate.response(null, null, response.status);
                                }
                            }
                        }
                    });
                } else {
                    if (delegate != null) {
                        delegate.response(null, null, status);
                    }
                }
            }
        });
    }

}
