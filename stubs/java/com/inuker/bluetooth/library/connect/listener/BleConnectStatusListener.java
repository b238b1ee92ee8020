// Stand-in for BluetoothKit (com.inuker.bluetooth:library), which no registry serves: only what the
// app calls, written from its callers.
package com.inuker.bluetooth.library.connect.listener;

/** status 0x10 = connected, 0x20 = disconnected. */
public interface BleConnectStatusListener {
    void onConnectStatusChanged(String mac, int status);
}
