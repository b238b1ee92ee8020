// Stand-in for Tencent MTA statistics SDK (com.tencent.stat.StatService): a no-network sink that
// keeps the last events (page resume/pause and custom events) in memory.
package com.tencent.stat;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class StatService {
    private static final int MAX_EVENTS = 100;
    private static final LinkedList<String> events = new LinkedList<String>();

    public static void startStatService(Context context, String key, String sdkVersion) throws MtaSDkException {
        if (key == null || key.length() == 0)
            throw new MtaSDkException("empty app key");
    }

    public static void onResume(Context context) {
        record("resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        record("pause " + context.getClass().getSimpleName());
    }

    public static void trackCustomEvent(Context context, String eventId, String... args) {
        record(eventId + " " + Arrays.toString(args));
    }

    /** The last recorded events, oldest first. */
    public static synchronized List<String> lastEvents() {
        return new ArrayList<String>(events);
    }

    private static synchronized void record(String event) {
        events.add(event);
        if (events.size() > MAX_EVENTS)
            events.removeFirst();
    }
}
