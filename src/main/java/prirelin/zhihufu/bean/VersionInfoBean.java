/*
 * Serializable version info with name, code, Url and Description, plus a nested VersionBFBean for
 * LanYa and one for Wifi.
 */
package prirelin.zhihufu.bean;

import java.io.Serializable;

public class VersionInfoBean implements Serializable {
    private static final long serialVersionUID = 1000018L;

    public String VerName;
    public int VerCode;
    public String Url;
    public String Description;

    public VersionBFBean LanYa;
    public VersionBFBean Wifi;
}
