// Stand-in for Alibaba Cloud push SDK (com.alibaba.sdk.android.push.CommonCallback): the result of
// register / bindAccount / unbindAccount.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
