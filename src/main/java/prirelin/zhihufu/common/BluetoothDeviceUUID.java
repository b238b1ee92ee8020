/*
 * Caches one Bluetooth device profile (names, two MAC strings, and service, notify and write UUIDs
 * for a main and an update channel) in a static instance backed by SharedPreferences keys through
 * SPUtils. getBluetoothDeviceUUID rebuilds that instance from preferences when it is null or its
 * UnRealMac fails StringUtils.StringNotNull. Each setter writes one key and then swaps in a blank
 * instance, so the next read reloads everything. bindState treats a passing UnRealMac as the
 * device being bound.
 */
package prirelin.zhihufu.common;

import android.content.Context;

import java.io.Serializable;
import java.util.UUID;

import prirelin.zhihufu.utils.SPUtils;
import prirelin.zhihufu.utils.StringUtils;

public class BluetoothDeviceUUID implements Serializable {
    private static final long serialVersionUID = 1000002L;
    /**
     * Process-wide cache handed out by getBluetoothDeviceUUID; setters replace it with a blank
     * instance rather than editing its fields, so callers holding an old reference keep stale
     * values.
     */
    public static BluetoothDeviceUUID bluetoothDeviceUUID = new BluetoothDeviceUUID();

    public String Name;
    public String RealName;
    public String UnRealMac;
    public String RealMac;

    /**
     * UUID fields stay null when the matching preference holds an empty string, as after
     * clearBluetoothDeviceUUID.
     */
    public UUID SERVICE;
    public UUID CHARACTER_NOTIFY;
    public UUID CHARACTER_WRITE;

    public UUID UPDATE_SERVICE;
    public UUID UPDATE_NOTIFY;
    public UUID UPDATE_WRITE;

    public static BluetoothDeviceUUID getBluetoothDeviceUUID(Context context) {
        // Reload happens whenever UnRealMac fails the check, so while no device is stored every
        // call reads all ten keys again; the cache only sticks once UnRealMac is set.
        if ((bluetoothDeviceUUID == null) || (!StringUtils.StringNotNull(bluetoothDeviceUUID.UnRealMac))) {
            bluetoothDeviceUUID = new BluetoothDeviceUUID();
            bluetoothDeviceUUID.Name = (String) SPUtils.get(context, "BluetoothDeviceUUID_Name", "");
            bluetoothDeviceUUID.RealName = (String) SPUtils.get(context, "BluetoothDeviceUUID_RealName", "");
            bluetoothDeviceUUID.UnRealMac = (String) SPUtils.get(context, "BluetoothDeviceUUID_UnRealMac", "");
            bluetoothDeviceUUID.RealMac = (String) SPUtils.get(context, "BluetoothDeviceUUID_RealMac", "");
            // Each UUID key is read twice, once to test and once to parse; a stored string that is
            // not in UUID form makes UUID.fromString throw IllegalArgumentException out of this
            // method.
            bluetoothDeviceUUID.SERVICE = StringUtils.StringNotNull(((String) SPUtils.get(context, "BluetoothDeviceUUID_SERVICE", ""))) ? UUID.fromString((String) SPUtils.get(context, "BluetoothDeviceUUID_SERVICE", "")) : null;
            bluetoothDeviceUUID.CHARACTER_NOTIFY = StringUtils.StringNotNull(((String) SPUtils.get(context, "BluetoothDeviceUUID_CHARACTER_NOTIFY", ""))) ? UUID.fromString((String) SPUtils.get(context, "BluetoothDeviceUUID_CHARACTER_NOTIFY", "")) : null;
            bluetoothDeviceUUID.CHARACTER_WRITE = StringUtils.StringNotNull(((String) SPUtils.get(context, "BluetoothDeviceUUID_CHARACTER_WRITE", ""))) ? UUID.fromString((String) SPUtils.get(context, "BluetoothDeviceUUID_CHARACTER_WRITE", "")) : null;
            bluetoothDeviceUUID.UPDATE_SERVICE = StringUtils.StringNotNull(((String) SPUtils.get(context, "BluetoothDeviceUUID_UPDATE_SERVICE", ""))) ? UUID.fromString((String) SPUtils.get(context, "BluetoothDeviceUUID_UPDATE_SERVICE", "")) : null;
            bluetoothDeviceUUID.UPDATE_NOTIFY = StringUtils.StringNotNull(((String) SPUtils.get(context, "BluetoothDeviceUUID_UPDATE_NOTIFY", ""))) ? UUID.fromString((String) SPUtils.get(context, "BluetoothDeviceUUID_UPDATE_NOTIFY", "")) : null;
            bluetoothDeviceUUID.UPDATE_WRITE = StringUtils.StringNotNull(((String) SPUtils.get(context, "BluetoothDeviceUUID_UPDATE_WRITE", ""))) ? UUID.fromString((String) SPUtils.get(context, "BluetoothDeviceUUID_UPDATE_WRITE", "")) : null;
        }
        return bluetoothDeviceUUID;
    }

    /**
     * Writes the preference first and then discards the cache, so the new value becomes visible
     * only through the reload in the next getBluetoothDeviceUUID call.
     */
    public static void setBluetoothDeviceUUIDName(Context context, String Name) {
        SPUtils.put(context, "BluetoothDeviceUUID_Name", Name);
        bluetoothDeviceUUID = new BluetoothDeviceUUID();
    }

    public static void setBluetoothDeviceUUIDRealName(Context context, String RealName) {
        SPUtils.put(context, "BluetoothDeviceUUID_RealName", RealName);
        bluetoothDeviceUUID = new BluetoothDeviceUUID();
    }

    public static void setBluetoothDeviceUUIDUnRealMac(Context context, String UnRealMac) {
        SPUtils.put(context, "BluetoothDeviceUUID_UnRealMac", UnRealMac);
        bluetoothDeviceUUID = new BluetoothDeviceUUID();
    }

    public static void setBluetoothDeviceUUIDRealMac(Context context, String RealMac) {
        SPUtils.put(context, "BluetoothDeviceUUID_RealMac", RealMac);
        bluetoothDeviceUUID = new BluetoothDeviceUUID();
    }

    /**
     * Stores SERVICE.toString(), so a null argument throws NullPointerException; use
     * clearBluetoothDeviceUUID to blank UUID keys instead.
     */
    public static void setBluetoothDeviceUUIDSERVICE(Context context, UUID SERVICE) {
        SPUtils.put(context, "BluetoothDeviceUUID_SERVICE", SERVICE.toString());
        bluetoothDeviceUUID = new BluetoothDeviceUUID();
    }
    public static void setBluetoothDeviceUUIDCHARACTER_NOTIFY(Context context, UUID CHARACTER_NOTIFY) {
        SPUtils.put(context, "BluetoothDeviceUUID_CHARACTER_NOTIFY", CHARACTER_NOTIFY.toString());
        bluetoothDeviceUUID = new BluetoothDeviceUUID();
    }
    public static void setBluetoothDeviceUUIDCHARACTER_WRITE(Context context, UUID CHARACTER_WRITE) {
        SPUtils.put(context, "BluetoothDeviceUUID_CHARACTER_WRITE", CHARACTER_WRITE.toString());
        bluetoothDeviceUUID = new BluetoothDeviceUUID();
    }

    public static void setBluetoothDeviceUUIDUPDATE_SERVICE(Context context, UUID UPDATE_SERVICE) {
        SPUtils.put(context, "BluetoothDeviceUUID_UPDATE_SERVICE", UPDATE_SERVICE.toString());
        bluetoothDeviceUUID = new BluetoothDeviceUUID();
    }

    public static void setBluetoothDeviceUUIDUPDATE_NOTIFY(Context context, UUID UPDATE_NOTIFY) {
        SPUtils.put(context, "BluetoothDeviceUUID_UPDATE_NOTIFY", UPDATE_NOTIFY.toString());
        bluetoothDeviceUUID = new BluetoothDeviceUUID();
    }

    public static void setBluetoothDeviceUUIDUPDATE_WRITE(Context context, UUID UPDATE_WRITE) {
        SPUtils.put(context, "BluetoothDeviceUUID_UPDATE_WRITE", UPDATE_WRITE.toString());
        bluetoothDeviceUUID = new BluetoothDeviceUUID();
    }

    /**
     * Writes empty strings instead of removing the keys; the getter then maps them back to empty
     * names and null UUIDs, and bindState returns false.
     */
    public static void clearBluetoothDeviceUUID(Context context) {
        SPUtils.put(context, "BluetoothDeviceUUID_Name", "");
        SPUtils.put(context, "BluetoothDeviceUUID_UnRealMac", "");
        SPUtils.put(context, "BluetoothDeviceUUID_RealMac", "");
        SPUtils.put(context, "BluetoothDeviceUUID_SERVICE", "");
        SPUtils.put(context, "BluetoothDeviceUUID_CHARACTER_NOTIFY", "");
        SPUtils.put(context, "BluetoothDeviceUUID_CHARACTER_WRITE", "");
        SPUtils.put(context, "BluetoothDeviceUUID_UPDATE_SERVICE", "");
        SPUtils.put(context, "BluetoothDeviceUUID_UPDATE_NOTIFY", "");
        SPUtils.put(context, "BluetoothDeviceUUID_UPDATE_WRITE", "");
        SPUtils.put(context, "BluetoothDeviceUUID_RealName", "");
        bluetoothDeviceUUID = new BluetoothDeviceUUID();
    }

    /**
     * Goes through getBluetoothDeviceUUID, so the check may trigger a full reload from
     * preferences.
     */
    public static boolean bindState(Context context) {
        return StringUtils.StringNotNull(getBluetoothDeviceUUID(context).UnRealMac);
    }

}
