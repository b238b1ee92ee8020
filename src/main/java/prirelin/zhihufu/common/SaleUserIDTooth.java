/*
 * Stores the logged-in user's id, doctor flag and login key in preferences through SPUtils, and
 * ties that login to Alibaba Cloud push account binding. setSaleUserId saves the credentials,
 * clears the offline flag and the bound flag for the current key-time tag, then calls
 * AliPushUpdate. AliPushUpdate binds the login key as the push account unless this tag is already
 * recorded as bound; a successful bind sets AliPushNewState plus the tag to true. LogOut clears
 * the credentials, closes the database, clears the stored Bluetooth device and unbinds the push
 * account. The static AliPushRun flag marks a bind in progress and is reset on every exit path and
 * in both callbacks.
 */
package prirelin.zhihufu.common;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import java.io.Serializable;

import prirelin.zhihufu.database.DatabaseHelper;
import prirelin.zhihufu.utils.SPUtils;

public class SaleUserIDTooth implements Serializable {
    private static final long serialVersionUID = 1000001L;
    public int IsDoctor;
    public String LoginKey;


    public static long getSaleUserId(Context context) {
        // -1 means no user; Login needs an id of at least 0. The cast requires the stored value to
        // be a Long.
        return (Long) SPUtils.get(context, "LoginBeanUserId", -1l);
    }

    public static boolean getIsDoctor(Context context) {
        // Any nonzero stored value counts as a doctor.
        return ((Integer) SPUtils.get(context, "LoginBeanIsDoctor", 0)) != 0;
    }

    public static String getLoginKey(Context context) {
        return (String) SPUtils.get(context, "LoginBeanLoginKey", "");
    }

    public static void setSaleUserId(Context context, long SaleUserId, int IsDoctor, String LoginKey) {
        SPUtils.put(context, "LoginBeanUserId", SaleUserId);
        SPUtils.put(context, "LoginBeanIsDoctor", IsDoctor);
        SPUtils.put(context, "LoginBeanLoginKey", LoginKey);
        SPUtils.put(context, "XFIsXiaXian",false);

        // Resets the in-progress flag and this tag's bound state, so the AliPushUpdate call below
        // is not skipped, even if an earlier bind is still pending.
        AliPushRun=false;
        // The key is the prefix plus the stored key time; with no key time saved this gives
        // "AliPushNewState00".
        SPUtils.put(context, "AliPushNewState"+getAlipushKeyTime(context),false);
        SPUtils.put(context, "XFIsXiaXian",false);

        AliPushUpdate(context,getAlipushKeyTime(context));


    }

    public static void clearSaleUserId(Context context) {
        // Only resets the credential keys; the offline flag and push bound state stay as they
        // were.
        SPUtils.put(context, "LoginBeanUserId", -1l);
        SPUtils.put(context, "LoginBeanIsDoctor", 0);
        SPUtils.put(context, "LoginBeanLoginKey", "");
    }

    public static boolean Login(Context context) {
        // True only when the offline flag is false and the id is at least 0; after clearSaleUserId
        // the id is -1, so this returns false.
        return  !(Boolean)SPUtils.get(context, "XFIsXiaXian",false)&&(getSaleUserId(context) >= 0);
    }

    /**
     * Local data is cleared before the push call, so the unbind failing or throwing never stops
     * the local logout.
     */
    public static void LogOut(Context context) {
        clearSaleUserId(context);
        DatabaseHelper.closeDatabase();
        BluetoothDeviceUUID.clearBluetoothDeviceUUID(context);
        try {
            CloudPushService pushService = PushServiceFactory.getCloudPushService();

            // Unbind runs asynchronously and its result is ignored in both callbacks.
            pushService.unbindAccount(new CommonCallback() {
                @Override
                public void onSuccess(String response) {

                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {

                }
            });
        } catch (Exception e) {

        }
    }

    public static void setAlipushKeyTime(Context context,long time) {
        // Saves the time as a decimal string, for example 1700 becomes "1700", which then suffixes
        // the AliPushNewState key.
        SPUtils.put(context, "AlipushKeyTime", ""+time);
    }

    public static String getAlipushKeyTime(Context context) {
        return (String) SPUtils.get(context, "AlipushKeyTime", "00");
    }


    /**
     * True while a bind attempt is running; it is reset on each early return, on exceptions and in
     * the bind callbacks.
     */
    public static Boolean AliPushRun=false;
    public static void AliPushUpdate(final Context context, final String tag) {
        synchronized (AliPushRun){
        if (!AliPushRun){
            AliPushRun=true;
            try {

                // Returns early when not logged in, when marked offline, or when this tag has
                // already been bound.
                if(!Login(context)||(Boolean)SPUtils.get(context, "XFIsXiaXian",false)||(Boolean)SPUtils.get(context, "AliPushNewState"+tag,false))
                {
                    AliPushRun=false;
                    return;
                }

                // When the "getalipushkey" flag is false, the user is logged out and the process
                // ends through System.exit(0).
                boolean pushRegistered=(Boolean)SPUtils.get(context,"getalipushkey",false);
                if (!pushRegistered){
                    LogOut(context);
                    System.exit(0);

                }else {
                    bindAliPushAccount(context,getLoginKey(context),tag);
                }


            } catch (Exception e) {
                // Clearing the flag on any exception lets a later call try again.
                AliPushRun=false;
            }



        }
        }
    }

    private static void bindAliPushAccount(final Context context,  final String bindAccount, final String tag) {

        try {

            CloudPushService pushService = PushServiceFactory.getCloudPushService();

            // The bind is asynchronous; AliPushRun stays true until one of the callbacks clears
            // it.
            pushService.bindAccount(bindAccount, new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                AliPushRun=false;
                    Log.e("AliPushNewState", "true:  "+bindAccount+"   : "+tag);
                    // Saved per tag, so later AliPushUpdate calls with the same tag return early
                    // without binding again.
                    SPUtils.put(context, "AliPushNewState"+tag,true);
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {

                    // Failure leaves the tag's bound state false, so the next AliPushUpdate with
                    // that tag tries again.
                    AliPushRun=false;
                    Log.e("AliPushNewState", "false:  "+tag);
                }
            });
        } catch (Exception e) {
            AliPushRun=false;
        }
    }

}
