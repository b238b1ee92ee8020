/*
 * Serializable page of DistinguishList entries with a TotalCount beside it.
 */
package prirelin.zhihufu.bean;

import java.io.Serializable;

public class MyDistinguishList implements Serializable {
    private static final long serialVersionUID = 1000007L;
    public int TotalCount;
    public DistinguishList[] DistinguishList;
}
