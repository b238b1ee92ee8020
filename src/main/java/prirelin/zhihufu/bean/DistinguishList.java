/*
 * Serializable pair of strings, a DistinguishId and its Checkintime.
 */
package prirelin.zhihufu.bean;

import java.io.Serializable;

public class DistinguishList implements Serializable {
    private static final long serialVersionUID = 1000008L;
    public String DistinguishId;
    public String Checkintime;
}
