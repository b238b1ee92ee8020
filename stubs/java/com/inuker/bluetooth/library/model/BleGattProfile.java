// Stand-in for BluetoothKit (com.inuker.bluetooth:library), which no registry serves: only what the
// app calls, written from its callers.
package com.inuker.bluetooth.library.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleGattProfile {
    private final List<BleGattService> services = new ArrayList<>();

    /** service uuid -> (characteristic uuid -> properties); services end up ordered by UUID.compareTo. */
    public BleGattProfile(Map<UUID, Map<UUID, Integer>> gatt) {
        for (Map.Entry<UUID, Map<UUID, Integer>> e : gatt.entrySet()) {
            services.add(new BleGattService(e.getKey(), e.getValue()));
        }
        Collections.sort(services);
    }

    public List<BleGattService> getServices() {
        return services;
    }
}
