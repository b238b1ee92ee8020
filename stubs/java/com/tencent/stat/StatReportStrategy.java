// Stand-in for Tencent MTA statistics SDK (com.tencent.stat.StatReportStrategy): when reports are
// sent. Only the value the app uses.
package com.tencent.stat;

public enum StatReportStrategy {
    INSTANT
}
