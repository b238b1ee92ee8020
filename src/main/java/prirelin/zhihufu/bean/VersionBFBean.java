/*
 * Serializable version record: a name, must-update and prompt-update version numbers, a Url and a
 * Description.
 */
package prirelin.zhihufu.bean;

import java.io.Serializable;

public class VersionBFBean implements Serializable {
    private static final long serialVersionUID = 1000019L;

    public String VerName;
    /**
     * 强制升级
     */
    public int MustUpdateVersion;
    /**
     * 提示升级
     */
    public int PromptUpdateVersion;
    public String Url;
    public String Description;
}
