/*
 * Serializable test result: Detection, UserCode and DistinguishId strings plus four arrays of
 * result items, per-position data, photos and recommended products.
 */
package prirelin.zhihufu.bean;

import java.io.Serializable;

public class MyDistinguishTestResult implements Serializable {
    private static final long serialVersionUID = 1000009L;
    public String Detection;
    public String UserCode;
    public String DistinguishId;
    public DistinguishResultList[] DistinguishResultList;
    public DistinguishDataList[] DistinguishDataList;
    public DistinguishPhotoList[] DistinguishPhotoList;
    public RecommendProductList[] RecommendProductList;
}
