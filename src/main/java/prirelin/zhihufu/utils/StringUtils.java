/*
 * Static string helpers: a null-or-empty check and an MD5 hex digest of a string's UTF-8 bytes.
 */
package prirelin.zhihufu.utils;

import java.security.MessageDigest;

/**
 * 字符串工具
 */
public class StringUtils {

    private StringUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * 非 null 且非空
     */
    public static boolean StringNotNull(String str) {
        return str != null && str.length() > 0;
    }

    /**
     * UTF-8 字节的 MD5, 32 位小写十六进制(用作缓存文件名)
     */
    public static String getMD5String(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes each signed byte non-negative, so the byte -1 prints as
                // ff rather than ffffffff; 16 digest bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Every exception is wrapped here, including the NullPointerException from a null str.
            throw new IllegalStateException(e);
        }
    }
}
