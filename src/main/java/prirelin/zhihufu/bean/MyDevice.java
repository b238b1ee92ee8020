/*
 * Serializable wrapper holding an array of DeviceList entries.
 */
package prirelin.zhihufu.bean;

import java.io.Serializable;

public class MyDevice implements Serializable {
    private static final long serialVersionUID = 1000003L;

    public DeviceList[] DeviceList;
}
