/*
 * Fetches a detection result by id and opens ActivityTestResult with it. A non-cancelable progress
 * dialog, held in a static field, stays up while the request runs. On failure the server message
 * is shown as a toast instead.
 */
package prirelin.zhihufu.http.post;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;

import prirelin.zhihufu.activity.ActivityTestResult;
import prirelin.zhihufu.bean.MyDistinguishTestResult;
import prirelin.zhihufu.common.HttpAddress;
import prirelin.zhihufu.http.HttpUtils;
import prirelin.zhihufu.http.XFProgressDialog;
import prirelin.zhihufu.http.bean.ESHandler;
import prirelin.zhihufu.http.bean.HttpResult;
import prirelin.zhihufu.utils.ToastUtils;

/**
 * Post相关
 */
public class HttpPostUtils {
    private static XFProgressDialog xfProgressDialog;

    /**
     * 获取详细结果
     */
    public static void getDistinguishResult(final Context context, String DistinguishId, final int type) {

        // A request starts only when no dialog is showing. A second call made while one is in
        // flight does nothing.
        if (xfProgressDialog == null || !xfProgressDialog.isShowing()) {

            xfProgressDialog = new XFProgressDialog(context);
            // This overrides the constructor's setCancelable(true), so the user cannot dismiss the
            // dialog while the request runs.
            xfProgressDialog.setCancelable(false);
            xfProgressDialog.show();

			ArrayMap<String, Object> arrayMap = new ArrayMap<String, Object>();
			arrayMap.put("DistinguishId", DistinguishId);

			// The request posts the id under the key "DistinguishId" and parses the response as
			// MyDistinguishTestResult. The dialog is also handed to HttpUtils.
			new HttpUtils<MyDistinguishTestResult>(context, HttpAddress.A_客户检测详情, arrayMap, MyDistinguishTestResult.class, new ESHandler<MyDistinguishTestResult>() {
				@Override
				public void handleMessage(HttpResult<MyDistinguishTestResult> data) {
					super.handleMessage(data);
					// The dialog is dismissed only if it is still showing; this happens before
					// either branch, so it closes on both success and failure.
					if (xfProgressDialog != null && xfProgressDialog.isShowing()) {
						xfProgressDialog.dismiss();
					}
					if (data.Success) {
						Intent intent = new Intent(context, ActivityTestResult.class);
						intent.putExtra("type", type);
						// The payload travels as the extra "serialmodel" next to "type". This
						// compiles only because MyDistinguishTestResult fits a putExtra overload
						// such as Serializable or Parcelable.
						intent.putExtra("serialmodel", data.Data);
						context.startActivity(intent);
					} else {
						ToastUtils.showToast(context, data.Message);
					}
				}
			}, xfProgressDialog).Start();

        }
    }
}
