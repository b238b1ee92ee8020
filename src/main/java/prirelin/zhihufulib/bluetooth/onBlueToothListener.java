/*
 * Callbacks for the shared BLE helper; onSearch type is 0 started, 3 device found, 1 stopped, 2
 * canceled.
 */
package prirelin.zhihufulib.bluetooth;

import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchResult;

public interface onBlueToothListener {
    /**
     * 连接状态改变
     */
    void onConnectStatusChanged(String mac, boolean isConnect);

    /**
     * 连接响应
     */
    void onConnectResponse(int code, BleGattProfile data);

    /**
     * 蓝牙状态改变
     */
    void onStateChanged(boolean openOrClosed);

    /**
     * 搜索状态
     */
    void onSearch(int type, SearchResult device);
}
