/*
 * Serializable result for one Position: a DistinguishResultList for each of six measures from
 * White to Sensitive, plus a Photo string.
 */
package prirelin.zhihufu.bean;

import java.io.Serializable;

public class DistinguishDataList implements Serializable {
    private static final long serialVersionUID = 1000013L;
    public String Position;
    public DistinguishResultList White;
    public DistinguishResultList Water;
    public DistinguishResultList Pore;
    public DistinguishResultList Oil;
    public DistinguishResultList Elastic;
    public DistinguishResultList Sensitive;
    public String Photo;
}
