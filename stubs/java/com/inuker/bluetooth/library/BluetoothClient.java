// Stand-in for BluetoothKit (com.inuker.bluetooth:library), which no registry serves: only what the
// app calls, written from its callers. There is no radio: search, connect, write and notify reach
// the stand-in devices (standin.device.StandInDevice) directly; the adapter switch is Android's
// BluetoothAdapter. One stack per process, shared by every client; state changes at once, callbacks
// come on the main looper.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.device.StandInDevice;

public class BluetoothClient {
    private static final int CONNECTED = 0x10, DISCONNECTED = 0x20;
    private static final Object LOCK = new Object();
    private static final List<BluetoothStateListener> sStateListeners = new ArrayList<>();
    private static final Map<String, List<BleConnectStatusListener>> sStatusListeners = new HashMap<>();
    private static final Map<String, Connection> sConnections = new HashMap<>();
    private static Search sSearch;

    /**
     * The context is ignored here; the real BluetoothKit client passes it to its implementation to
     * reach the system Bluetooth service. In this stub every instance shares the static state
     * above.
     */
    public BluetoothClient(Context context) {
    }

    public boolean isBleSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isBluetoothOpened() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean openBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        boolean was = adapter.isEnabled();
        boolean ok = adapter.enable();
        if (!was && adapter.isEnabled()) {
            stateChanged(true);
        }
        return ok;
    }

    /** Switching the adapter off ends every connection and the search. */
    public boolean closeBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        boolean was = adapter.isEnabled();
        boolean ok = adapter.disable();
        if (was && !adapter.isEnabled()) {
            synchronized (LOCK) {
                for (Connection c : new ArrayList<>(sConnections.values())) {
                    disconnect(c.mac);
                }
                stopSearch();
            }
            stateChanged(false);
        }
        return ok;
    }

    private static void stateChanged(final boolean on) {
        post(new Runnable() {
            @Override
            public void run() {
                List<BluetoothStateListener> listeners;
                synchronized (LOCK) {
                    listeners = new ArrayList<>(sStateListeners);
                }
                for (BluetoothStateListener listener : listeners) {
                    listener.onBluetoothStateChanged(on);
                }
            }
        });
    }

    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        synchronized (LOCK) {
            if (!sStateListeners.contains(listener)) {
                sStateListeners.add(listener);
            }
        }
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        synchronized (LOCK) {
            sStateListeners.remove(listener);
        }
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        synchronized (LOCK) {
            List<BleConnectStatusListener> list = sStatusListeners.get(mac);
            if (list == null) {
                sStatusListeners.put(mac, list = new ArrayList<>());
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        synchronized (LOCK) {
            List<BleConnectStatusListener> list = sStatusListeners.get(mac);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    /** Listeners are read when the callback runs, so one unregistered before that is not told. */
    private static void status(final String mac, final int status) {
        post(new Runnable() {
            @Override
            public void run() {
                List<BleConnectStatusListener> listeners;
                synchronized (LOCK) {
                    List<BleConnectStatusListener> list = sStatusListeners.get(mac);
                    listeners = list == null ? new ArrayList<BleConnectStatusListener>() : new ArrayList<>(list);
                }
                for (BleConnectStatusListener listener : listeners) {
                    listener.onConnectStatusChanged(mac, status);
                }
            }
        });
    }

    /** A new search cancels the running one. Each advertising device is reported once per search. */
    public void search(SearchRequest request, final SearchResponse response) {
        synchronized (LOCK) {
            stopSearch();
            if (!isBluetoothOpened()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        response.onSearchCanceled();
                    }
                });
                return;
            }
            final Search search = new Search(response, SystemClock.uptimeMillis() + request.getTotalDuration());
            sSearch = search;
            post(new Runnable() {
                @Override
                public void run() {
                    response.onSearchStarted();
                    search.run();
                }
            });
        }
    }

    public void stopSearch() {
        synchronized (LOCK) {
            if (sSearch != null) {
                final SearchResponse response = sSearch.response;
                sSearch = null;
                post(new Runnable() {
                    @Override
                    public void run() {
                        response.onSearchCanceled();
                    }
                });
            }
        }
    }

    private static class Search implements Runnable {
        final SearchResponse response;
        final long end;
        final Set<String> seen = new HashSet<>();

        Search(SearchResponse response, long end) {
            this.response = response;
            this.end = end;
        }

        /** One scan round on the main looper, every 500 ms until the end. */
        @Override
        public void run() {
            for (StandInDevice device : StandInDevice.advertising()) {
                synchronized (LOCK) {
                    if (sSearch != this) {
                        return;
                    }
                }
                if (seen.add(device.getAddress())) {
                    response.onDeviceFounded(new SearchResult(device.getName(), device.getAddress()));
                }
            }
            synchronized (LOCK) {
                if (sSearch != this) {
                    return;
                }
                long left = end - SystemClock.uptimeMillis();
                if (left > 0) {
                    new Handler(Looper.getMainLooper()).postDelayed(this, Math.min(500, left));
                    return;
                }
                sSearch = null;
            }
            response.onSearchStopped();
        }
    }

    public void connect(String mac, BleConnectResponse response) {
        connect(mac, new BleConnectOptions.Builder().build(), response);
    }

    /**
     * Connects if the device advertises; otherwise waits the connect timeout and tries again
     * (retry times) before answering -1.
     */
    public void connect(final String mac, final BleConnectOptions options, final BleConnectResponse response) {
        synchronized (LOCK) {
            Connection c = sConnections.get(mac);
            if (c != null || !isBluetoothOpened()) {
                final BleGattProfile profile = c != null && c.state == 2 ? c.profile : null;
                post(new Runnable() {
                    @Override
                    public void run() {
                        response.onResponse(profile != null ? 0 : -1, profile);
                    }
                });
                return;
            }
            c = new Connection(mac);
            sConnections.put(mac, c);
            attempt(c, options.getConnectRetry(), options.getConnectTimeout(), response);
        }
    }

    private static void attempt(final Connection c, final int retry, final int timeout, final BleConnectResponse response) {
        StandInDevice device = StandInDevice.find(c.mac);
        Map<UUID, Map<UUID, Integer>> gatt = device == null ? null : device.connect(c);
        if (gatt != null) {
            c.device = device;
            c.state = 2;
            c.profile = new BleGattProfile(gatt);
            status(c.mac, CONNECTED);
            post(new Runnable() {
                @Override
                public void run() {
                    response.onResponse(0, c.profile);
                }
            });
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (sConnections.get(c.mac) != c) {
                        return;
                    }
                    if (retry > 0) {
                        attempt(c, retry - 1, timeout, response);
                        return;
                    }
                    sConnections.remove(c.mac);
                }
                response.onResponse(-1, null);
            }
        }, timeout);
    }

    /** Also ends a pending connect, without an answer. */
    public void disconnect(String mac) {
        synchronized (LOCK) {
            Connection c = sConnections.remove(mac);
            if (c != null && c.state == 2) {
                c.device.disconnect(c);
                status(mac, DISCONNECTED);
            }
        }
    }

    /** 2 connected, 1 connecting, 0 disconnected (BluetoothProfile states). */
    public int getConnectStatus(String mac) {
        synchronized (LOCK) {
            Connection c = sConnections.get(mac);
            return c == null ? 0 : c.state;
        }
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        write(mac, service, character, value, response, false);
    }

    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        write(mac, service, character, value, response, true);
    }

    private void write(String mac, UUID service, UUID character, byte[] value, final BleWriteResponse response, boolean noRsp) {
        final int code;
        synchronized (LOCK) {
            Connection c = connected(mac);
            code = c != null && c.device.write(c, service, character, value, noRsp) ? 0 : -1;
        }
        post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(code);
            }
        });
    }

    /** Several responses may listen to one characteristic; the same response is kept once. */
    public void notify(String mac, UUID service, UUID character, final BleNotifyResponse response) {
        final int code;
        synchronized (LOCK) {
            Connection c = connected(mac);
            code = c != null && c.device.setNotify(c, service, character, true) ? 0 : -1;
            if (code == 0) {
                List<BleNotifyResponse> list = c.notifies.get(key(service, character));
                if (list == null) {
                    c.notifies.put(key(service, character), list = new ArrayList<>());
                }
                if (!list.contains(response)) {
                    list.add(response);
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(code);
            }
        });
    }

    /** Drops every response listening to the characteristic. */
    public void unnotify(String mac, UUID service, UUID character, final BleUnnotifyResponse response) {
        final int code;
        synchronized (LOCK) {
            Connection c = connected(mac);
            code = c != null && c.device.setNotify(c, service, character, false) ? 0 : -1;
            if (c != null) {
                c.notifies.remove(key(service, character));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(code);
            }
        });
    }

    /** The profile is read from the device at each connect, so there is no cache to refresh. */
    public void refreshCache(String mac) {
    }

    /** Requests are carried out at once, so none is ever queued to clear. */
    public void clearRequest(String mac, int type) {
    }

    private static Connection connected(String mac) {
        Connection c = sConnections.get(mac);
        return c != null && c.state == 2 ? c : null;
    }

    private static String key(UUID service, UUID character) {
        return service + "/" + character;
    }

    /** Takes no lock: a device may call back (notify, disconnect) while a write holds LOCK. */
    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** One link to a stand-in device; the device calls back through it. */
    private static class Connection implements StandInDevice.Link {
        final String mac;
        int state = 1;
        StandInDevice device;
        BleGattProfile profile;
        final Map<String, List<BleNotifyResponse>> notifies = new HashMap<>();

        Connection(String mac) {
            this.mac = mac;
        }

        @Override
        public void onNotify(final UUID service, final UUID character, final byte[] value) {
            post(new Runnable() {
                @Override
                public void run() {
                    List<BleNotifyResponse> list;
                    synchronized (LOCK) {
                        list = sConnections.get(mac) != Connection.this ? null : notifies.get(key(service, character));
                        list = list == null ? null : new ArrayList<>(list);
                    }
                    if (list != null) {
                        for (BleNotifyResponse response : list) {
                            response.onNotify(service, character, value.clone());
                        }
                    }
                }
            });
        }

        @Override
        public void onDisconnected() {
            post(new Runnable() {
                @Override
                public void run() {
                    synchronized (LOCK) {
                        if (sConnections.get(mac) != Connection.this) {
                            return;
                        }
                        sConnections.remove(mac);
                    }
                    status(mac, DISCONNECTED);
                }
            });
        }
    }
}
