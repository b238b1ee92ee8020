/*
 * Unpacks msg.obj into the typed handleMessage(HttpResult) overload, which does nothing unless a
 * subclass overrides it; the handleMessage(T) overload is never called from here.
 */
package prirelin.zhihufu.http.bean;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Http 回调: HttpUtils 的工作线程把 HttpResult 作为 msg.obj 发到主线程,
 * 调用方只覆写 handleMessage(HttpResult)。
 */
public class ESHandler<T> extends Handler implements HandlerInterface<T> {

    public ESHandler() {
        // 结果总在主线程处理,调用方会在回调里操作界面
        super(Looper.getMainLooper());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        handleMessage((HttpResult<T>) msg.obj);
    }

    @Override
    public void handleMessage(T datas) {
    }

    @Override
    public void handleMessage(HttpResult<T> data) {
    }
}
