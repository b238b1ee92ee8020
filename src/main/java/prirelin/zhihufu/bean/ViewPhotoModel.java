/*
 * Serializable photo entry with Photo_pl and Photo_rgb strings and a Name.
 */
package prirelin.zhihufu.bean;

import java.io.Serializable;

public class ViewPhotoModel implements Serializable {
    private static final long serialVersionUID = 1000017L;
    public String Photo_pl;
    public String Photo_rgb;
    public String Name;
}
