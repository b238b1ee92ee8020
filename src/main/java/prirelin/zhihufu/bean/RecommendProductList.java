/*
 * Serializable product recommendation with Photo, Name, Info and TypeName strings.
 */
package prirelin.zhihufu.bean;

import java.io.Serializable;

public class RecommendProductList implements Serializable {
    private static final long serialVersionUID = 1000011L;

    public String Photo;

    public String Name;

    public String Info;

    public String TypeName;
}
