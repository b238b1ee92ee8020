/*
 * Serializable device entry holding Name, Mac and Checkinteim strings.
 */
package prirelin.zhihufu.bean;

import java.io.Serializable;

public class DeviceList implements Serializable {
    private static final long serialVersionUID = 1000004L;

    public String Name;

    public String Mac;

    public String Checkinteim;
}
