/*
 * Queries the system ConnectivityManager to report whether a network is usable and which kind is
 * active. getNetWorkMode first calls getNetworkState and only then inspects the mobile and Wi-Fi
 * entries.
 */
package prirelin.zhihufu.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtils {

    /**
     * 检查当前网络是否可用
     */
    public static boolean getNetworkState(Context context) {
        boolean bisConnFlag = false;
        try {
            // Any failure, including a null service or context, gives false.
            ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = conManager.getActiveNetworkInfo();
            if (network != null) {
                bisConnFlag = network.isAvailable();
            }
        } catch (Exception e) {
        }
        return bisConnFlag;
    }

    /**
     * 0 mobile 1 wifi
     * <p/>
     * -1 no Network
     *
     * @return value
     */
    public static int getNetWorkMode(Context context) {
        ConnectivityManager manager;
        // Stays -1 when no network is available or neither type is connected or connecting.
        int result = -1;
        manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (getNetworkState(context)) {
            NetworkInfo.State state;
            try {
                state = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                        .getState();
                if (state == NetworkInfo.State.CONNECTED
                        || state == NetworkInfo.State.CONNECTING) {
                    result = 0;
                }
            } catch (Exception e) {
            }
            // Wi-Fi is checked after mobile, so when both are connected or connecting the result
            // is 1. A null entry throws and is caught, leaving the earlier value.
            try {
                state = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                        .getState();
                if ((state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                    result = 1;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }
}
