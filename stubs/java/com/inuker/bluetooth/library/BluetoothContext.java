// Stand-in for BluetoothKit (com.inuker.bluetooth:library), which no registry serves: only what the
// app calls, written from its callers.
package com.inuker.bluetooth.library;

import android.content.Context;

/** Keeps the application context; the stand-in stack itself needs none. */
public class BluetoothContext {
    private static Context sContext;

    public static void set(Context context) {
        sContext = context;
    }
}
