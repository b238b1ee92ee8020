// Stand-in for BluetoothKit (com.inuker.bluetooth:library), which no registry serves: only what the
// app calls, written from its callers.
package com.inuker.bluetooth.library.search;

public class SearchRequest {
    final int duration;
    final int times;

    SearchRequest(int duration, int times) {
        this.duration = duration;
        this.times = times;
    }

    /** Total scan time in ms: times BLE scans of duration ms each, one after the other. */
    public int getTotalDuration() {
        return duration * times;
    }

    public static class Builder {
        int duration;
        int times;

        public Builder searchBluetoothLeDevice(int duration) {
            return searchBluetoothLeDevice(duration, 1);
        }

        public Builder searchBluetoothLeDevice(int duration, int times) {
            this.duration = duration;
            this.times = times;
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(duration, times);
        }
    }
}
