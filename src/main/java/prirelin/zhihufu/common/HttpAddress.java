/*
 * Builds the server endpoint URLs by appending relative paths to one base address. The base comes
 * from the system property "zhihufu.http" and falls back to a default URL when that property is
 * unset.
 */
package prirelin.zhihufu.common;

public class HttpAddress {
    public static String HTTP_ZS = System.getProperty("zhihufu.http", "https://api.vendor.example/");

    public static String HTTP_CS = "https://api-test.vendor.example/";

    /**
     * Fixed once, when the class is initialised, so later assignments to HTTP_ZS change neither
     * HTTP nor any A_ constant. The base must end with a slash: the default plus "User2/Verify"
     * gives ".../User2/Verify".
     */
    public static final String HTTP = HTTP_ZS;

    public static final String A_获取验证码接口 = HTTP + "User2/GetVerificationCode";

    public static final String A_验证验证码 = HTTP + "User2/Verify";

    public static final String A_我的设备列表 = HTTP + "User2/MyDeviceList";

    public static final String A_绑定设备 = HTTP + "User2/DeviceBind";

    public static final String A_设备解绑 = HTTP + "User2/RelieveBind";

    public static final String A_获取我的客户列表 = HTTP + "User2/MyUserList";

    public static final String A_删除客户 = HTTP + "User2/DeleteUser";

    public static final String A_修改客户信息 = HTTP + "User2/UpdateUser";

    public static final String A_上传检测结果 = HTTP + "Distinguish2/PutDistinguishResult";

    public static final String A_保存检测结果 = HTTP + "Distinguish2/SaveDistinguishResult";

    public static final String A_客户检测历史 = HTTP + "Distinguish2/DistinguishHistory";

    public static final String A_客户检测详情 = HTTP + "Distinguish2/DistinguishDetail";

    public static final String A_删除检测结果 = HTTP + "Distinguish2/DeleteDistinguishResult";

    public static final String A_对比工具接口 = HTTP + "Distinguish2/DistinguishCompare";

    public static final String A_医生上传检测结果 = HTTP + "Distinguish2/PutCJDistinguishResult";

    /*--------------------APP版本说明接口-------------------------*/
    public static final String A_APP检查更新 = HTTP + "System/VersionInfo";

}
