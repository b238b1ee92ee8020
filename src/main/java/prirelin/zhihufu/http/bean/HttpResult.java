/*
 * Serializable response envelope holding a success flag, code, message, user code, sale user id
 * (default -1) and a typed payload.
 */
package prirelin.zhihufu.http.bean;

import java.io.Serializable;

/**
 * 请求返回
 */
public class HttpResult<T> implements Serializable {
    private static final long serialVersionUID = 1000000L;
    
    public long T;

    public boolean Success;
    
    public int Code;

    public String Message;
    
    public String UserCode;
    
    public long SaleUserId = -1L;

    public T Data;
}
