/*
 * Calendar-based helpers in the device's default time zone: the current year, a list of year
 * strings from 1900, and formatting a millisecond timestamp as date and time.
 */
package prirelin.zhihufu.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * 判断当前系统时间的年
     *
     * @return 当前年份，不早于1970
     */
    public static int nowYear() {
        long nowTime = System.currentTimeMillis();
        Date nowDate = new Date(nowTime);
        Calendar nowDar = Calendar.getInstance();
        nowDar.setTime(nowDate);

        int nowYear = nowDar.get(Calendar.YEAR);

        // Clamps a clock set before 1970, so getYears always returns at least 71 entries, 1900
        // through 1970.
        if (nowYear <= 1970) {
            nowYear = 1970;
        }
        return nowYear;
    }

    /**
     * 获取1900到当前年的年限数组
     *
     * @return 从1900到当前年数的年限数组
     */
    public static ArrayList<String> getYears() {
        int nowYear = nowYear();
        ArrayList<String> mYears = new ArrayList<String>();
        for (int i = 1900; i <= nowYear; i++) {
            mYears.add(i + "");
        }
        return mYears;
    }

    /**
     * 将毫秒转换为日期格式（yyyy-MM-dd HH:mm）
     *
     * @param timestamp 时间毫秒数
     * @return 日期时间
     */
    public static String TimeReversal(long timestamp) {
        String createTimeString = "";

        // Zero or negative input skips the Calendar and returns the epoch text directly,
        // regardless of time zone.
        if (timestamp <= 0) {
            createTimeString = "1970-01-01 00:00";
        } else {
            // 录入时间
            Date createDate = new Date(timestamp);
            Calendar createDar = Calendar.getInstance();
            createDar.setTime(createDate);

            int createY = createDar.get(Calendar.YEAR);
            int createM = createDar.get(Calendar.MONTH);
            int createD = createDar.get(Calendar.DAY_OF_MONTH);
            int createH = createDar.get(Calendar.HOUR_OF_DAY);
            int createMi = createDar.get(Calendar.MINUTE);
            // Calendar.MONTH is zero-based, hence the +1: month 2 becomes "03", and hour 9 with
            // minute 7 gives "09:07".
            createTimeString = createY + "-" + String.format("%02d", createM + 1) + "-" + String.format("%02d", createD) +
                    " " + String.format("%02d", createH) + ":" + String.format("%02d", createMi);
        }
        return createTimeString;
    }
}
