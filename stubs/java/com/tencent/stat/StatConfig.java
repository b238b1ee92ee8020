// Stand-in for Tencent MTA statistics SDK (com.tencent.stat.StatConfig): the settings the app
// makes have nothing to change here (no network, no exception handler is installed).
package com.tencent.stat;

public class StatConfig {

    public static void setDebugEnable(boolean enable) {
    }

    public static void setAutoExceptionCaught(boolean caught) {
    }

    public static void setStatSendStrategy(StatReportStrategy reportStrategy) {
    }
}
