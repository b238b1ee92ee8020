// Stand-in for BluetoothKit (com.inuker.bluetooth:library), which no registry serves: only what the
// app calls, written from its callers.
package com.inuker.bluetooth.library.connect.listener;

public interface BluetoothStateListener {
    void onBluetoothStateChanged(boolean openOrClosed);
}
