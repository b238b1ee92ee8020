// Stand-in for BluetoothKit (com.inuker.bluetooth:library), which no registry serves: only what the
// app calls, written from its callers.
package com.inuker.bluetooth.library.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleGattService implements Comparable<BleGattService> {
    private final UUID uuid;
    private final List<BleGattCharacter> characters = new ArrayList<>();

    public BleGattService(UUID uuid, Map<UUID, Integer> characters) {
        this.uuid = uuid;
        for (Map.Entry<UUID, Integer> e : characters.entrySet()) {
            this.characters.add(new BleGattCharacter(e.getKey(), e.getValue()));
        }
    }

    public UUID getUUID() {
        return uuid;
    }

    public List<BleGattCharacter> getCharacters() {
        return characters;
    }

    @Override
    public int compareTo(BleGattService other) {
        return uuid.compareTo(other.uuid);
    }
}
