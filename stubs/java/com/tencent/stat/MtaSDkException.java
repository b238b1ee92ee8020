// Stand-in for Tencent MTA statistics SDK (com.tencent.stat.MtaSDkException): thrown when the
// statistics service cannot start. Written from the app's callers; no network.
package com.tencent.stat;

public class MtaSDkException extends Exception {
    public MtaSDkException(String message) {
        super(message);
    }
}
