/*
 * Serializable pair of picture strings, picRgb and picPl.
 */
package prirelin.zhihufu.bean;

import java.io.Serializable;

public class ShootPhoto implements Serializable {
    private static final long serialVersionUID = 10000014L;
    public String picRgb;
    public String picPl;
}
