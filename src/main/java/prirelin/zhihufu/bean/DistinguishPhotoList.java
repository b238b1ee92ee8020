/*
 * Serializable named photo reference with a Name and a PhotoUrl.
 */
package prirelin.zhihufu.bean;

import java.io.Serializable;

public class DistinguishPhotoList implements Serializable {
    private static final long serialVersionUID = 1000012L;
    public String Name;
    public String PhotoUrl;
}
