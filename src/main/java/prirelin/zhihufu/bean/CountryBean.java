/*
 * Serializable record of three country strings: Name, RealName and Code.
 */
package prirelin.zhihufu.bean;

import java.io.Serializable;

public class CountryBean implements Serializable {
    public static final long serialVersionUID = 1000020L;
    public String Name;
    public String RealName;
    public String Code;
}
