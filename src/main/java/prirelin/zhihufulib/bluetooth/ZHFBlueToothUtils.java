/*
 * Static helper around one shared BLE client. init stores the context and must come before the
 * first getClient, which creates the client lazily from it. Search progress, connect results,
 * adapter on/off and link-status changes go to the single registered onBlueToothListener. Write,
 * notify and unnotify pass the caller's own response objects straight to the client. Registering a
 * listener replaces the client, and destroyBlueTooth stops the search, unhooks the state listener
 * and disconnects the given device.
 */
package prirelin.zhihufulib.bluetooth;

import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.BluetoothContext;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.UUID;

/**
 * @Description 蓝牙工具
 * <p>
 * 1） 搜索周边蓝牙设备通过返回的mac获取
 * BluetoothClient.search()
 * 2） 连接BLE设备 通过第一步获取到的mac
 * BluetoothClient.connect()
 * 3） 写数据通过 BluetoothClient.write
 * 4） 特性相关传入的都是  service 的 uuid 和  character 的 uuid，其他都是 mac
 **/

public class ZHFBlueToothUtils {

    private static Context mContext;
    private static BluetoothClient mClient;
    /**
     * Only one listener is kept; each callback checks it for null, so events that arrive before
     * registration are dropped.
     */
    private static onBlueToothListener mOnBlueToothListener;

    /**
     * The library context and the client are both built from this context, so this must run before
     * any other method.
     */
    public static void init(Context context) {
        mContext = context;
        BluetoothContext.set(mContext);
    }

    /**
     * Creates the client on first use under a class lock; the second null check inside the lock
     * stops a thread that was waiting from building another client.
     */
    private static BluetoothClient getClient() {
        if (mClient == null) {
            synchronized (ZHFBlueToothUtils.class) {
                if (mClient == null) {
                    mClient = new BluetoothClient(mContext);
                }
            }
        }
        return mClient;
    }


    /**
     * 检测该设备是否支持蓝牙BLE
     */
    public static boolean isBleSupported() {
        return getClient().isBleSupported();
    }

    /**
     * 检测蓝牙是否开启
     */
    public static boolean isBluetoothOpened() {
        return getClient().isBluetoothOpened();
    }

    /**
     * 开启蓝牙
     */
    public static boolean openBluetooth() {
        return getClient().openBluetooth();
    }

    /**
     * 关闭蓝牙
     */
    public static boolean closeBluetooth() {
        return getClient().closeBluetooth();
    }

    /**
     * 注册蓝牙监听器
     */
    public static void onBlueToothListener(onBlueToothListener onBlueToothListener) {
        // Drops the shared client, so this and later calls use a new one; the state listener leaves
        // the old client first. Only one listener is kept, replacing any previous.
        if (mClient != null) {
            mClient.unregisterBluetoothStateListener(bluetoothStateListener);
        }
        mClient = null;
        mOnBlueToothListener = onBlueToothListener;
        // The state listener is registered on the new client, so adapter on/off reports come only
        // from it.
        getClient().registerBluetoothStateListener(bluetoothStateListener);
    }

    /**
     * 蓝牙开关状态监听
     */
    private static BluetoothStateListener bluetoothStateListener = new BluetoothStateListener() {
        @Override
        public void onBluetoothStateChanged(boolean openOrClosed) {
            // Passes adapter on/off straight to the registered listener.
            if (mOnBlueToothListener != null) {
                mOnBlueToothListener.onStateChanged(openOrClosed);
            }
        }
    };

    /**
     * 搜索周边蓝牙设备
     */
    public static void searchBlueTooth() {
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(8000, 1).build(); // 扫BLE设备1次，每次8s

        // The four callbacks map to onSearch type codes: 0 when the search starts, 3 for each
        // device (the only case that passes one), 1 when stopped and 2 when canceled.
        getClient().search(request, new SearchResponse() {
            @Override
            public void onSearchStarted() {
                if (mOnBlueToothListener != null) {
                    mOnBlueToothListener.onSearch(0, null);
                }
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                if (mOnBlueToothListener != null) {
                    mOnBlueToothListener.onSearch(3, device);
                }
            }

            @Override
            public void onSearchStopped() {
                if (mOnBlueToothListener != null) {
                    mOnBlueToothListener.onSearch(1, null);
                }
            }

            @Override
            public void onSearchCanceled() {
                if (mOnBlueToothListener != null) {
                    mOnBlueToothListener.onSearch(2, null);
                }
            }
        });
    }

    /**
     * 停止蓝牙搜索
     */
    public static void stopSearchBlueTooth() {
        getClient().stopSearch();
    }

    /**
     * 链接蓝牙设备 通过搜索返回的mac地址
     */
    public static void connectBlueTooth(String mac) {

        //监听蓝牙连接状态
        getClient().registerConnectStatusListener(mac, mConnectStatusListener);

        //开始通连接
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(0)     // 连接失败不重试
                .setConnectTimeout(8000)   // 连接超时8s
                .setServiceDiscoverRetry(0)  // 发现服务失败不重试
                .setServiceDiscoverTimeout(10000)  // 发现服务超时10s
                .build();

        // The status listener is registered before this call, so link changes during connection
        // reach the listener. The result code and the discovered profile go to onConnectResponse
        // unchanged.
        getClient().connect(mac, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                if (mOnBlueToothListener != null) {
                    mOnBlueToothListener.onConnectResponse(code, data);
                }
            }
        });


    }

    /**
     * 中断设备连接
     */
    public static void disconnectBlueTooth(String mac) {

        // The status listener is removed before disconnecting, so this listener does not report
        // the disconnect's own status change.
        getClient().unregisterConnectStatusListener(mac, mConnectStatusListener);

        getClient().disconnect(mac);
    }

    /**
     * 蓝牙链接状态监听
     */
    private static BleConnectStatusListener mConnectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String mac, int status) {
            if (mOnBlueToothListener != null) {
                // 16 表示已连接
                mOnBlueToothListener.onConnectStatusChanged(mac, status == 16);
            }
        }
    };

    /**
     * 蓝牙连接状态
     */
    public static boolean getBlueToothConnectStatus(String mac) {

        // 2 表示设备已连接
        return getClient().getConnectStatus(mac) == 2;
    }

    /**
     * 向指定特性写入数据
     * <p>
     * 后续的结果通过BleWriteResponse回调通知
     */
    public static void writeBlueTooth(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        getClient().write(mac, service, character, value, response);
    }

    /**
     * 向指定特性写入数据
     * <p>
     * 后续的结果通过BleWriteResponse回调通知
     */
    public static void writeNoRspBlueTooth(String mac, UUID service, UUID character, byte[] value, BleWriteResponse
            response) {
        // Uses write without response, the BLE write type where the device sends no
        // acknowledgement; the response object still gets the client's result.
        getClient().writeNoRsp(mac, service, character, value, response);
    }

    /**
     * 为指定服务的指定特性注册通知服务
     * <p>
     * 后续的结果通过BleNotifyResponse回调通知
     */
    public static void notifyBlueTooth(String mac, UUID service, UUID character, BleNotifyResponse response) {
        getClient().notify(mac, service, character, response);
    }

    /**
     * 为指定服务的指定特性反注册通知服务
     * <p>
     * 后续的结果通过BleUnnotifyResponse回调通知
     */
    public static void unNotifyBlueTooth(String mac, UUID service, UUID character, BleUnnotifyResponse response) {
        getClient().unnotify(mac, service, character, response);
    }

    /**
     * 销毁掉连接
     */
    public static void destroyBlueTooth(String mac) {
        // getClient may create a client here. After this, adapter on/off is no longer reported
        // until onBlueToothListener is called again, and a null or empty mac skips the cache
        // refresh and the disconnect.
        getClient().unregisterBluetoothStateListener(bluetoothStateListener);
        getClient().stopSearch();
        if (mac != null && mac.length() > 0) {
            getClient().refreshCache(mac);
            disconnectBlueTooth(mac);
        }
    }

    /**
     * 刷新该设备对应的缓存
     */
    public static void refreshCacheBlueTooth(String mac) {
        if (mac != null && mac.length() > 0) {
            getClient().refreshCache(mac);
        }
    }

    /**
     * 清除连接队列
     */
    public static void clearRequestBlueTooth(String mac) {
        if (mac != null && mac.length() > 0) {
            // A null or empty mac is skipped; otherwise the client is asked to clear that device's
            // queued requests.
            getClient().clearRequest(mac, 0);
        }
    }
}
