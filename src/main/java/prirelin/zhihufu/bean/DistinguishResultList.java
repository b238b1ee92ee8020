/*
 * Serializable single result item: an Id, an integer Level and Dimension, each with a text
 * description, plus Remark and LevelAbout.
 */
package prirelin.zhihufu.bean;

import java.io.Serializable;

public class DistinguishResultList implements Serializable {
    private static final long serialVersionUID = 1000010L;
    public int Id;
    public int Level;

    public String LevelDesc;

    public int Dimension;

    public String DimensionDesc;

    public String Remark;

    public String LevelAbout;
}
