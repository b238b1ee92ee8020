// Stand-in for BluetoothKit (com.inuker.bluetooth:library), which no registry serves: only what the
// app calls, written from its callers.
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

/** code 0 = connected and services discovered, anything else = failed (data null). */
public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile data);
}
