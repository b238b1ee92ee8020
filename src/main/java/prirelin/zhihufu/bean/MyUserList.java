/*
 * Serializable wrapper pairing a TotalCount with an array of UserList entries.
 */
package prirelin.zhihufu.bean;

import java.io.Serializable;

public class MyUserList implements Serializable {
    private static final long serialVersionUID = 1000005L;

    public int TotalCount;

    public UserList[] UserList;
}
