/*
 * Serializable comparison entry: Type, photo_rgb and photo_pl strings, and DistinguishResultList
 * level infos.
 */
package prirelin.zhihufu.bean;

import java.io.Serializable;

public class MyCompare implements Serializable {
    private static final long serialVersionUID = 1000010L;
    public int Type;
    public String photo_rgb;
    public String photo_pl;
    public DistinguishResultList[] LevelInfos;
}
