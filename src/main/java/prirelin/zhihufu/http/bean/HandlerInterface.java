package prirelin.zhihufu.http.bean;

import android.os.Message;

/**
 * Http 处理
 */
public interface HandlerInterface<T> {
    /**
     * 返回原始消息
     */
    public void handleMessage(Message msg);
    
    /**
     * 返回解析后的数据
     */
    public void handleMessage(T datas);
    
    /**
     * 返回完整请求结果
     */
    public void handleMessage(HttpResult<T> data);
}
