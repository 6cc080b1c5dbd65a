// Stand-in for the data SDK's analytics: records each event in CALLS, sends nothing.
package com.baitian.datasdk.business;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SaTrackManager {
    /** Each event as {eventId, properties, isFlush}. */
    public static final List<Object[]> CALLS = new CopyOnWriteArrayList<>();

    public static void sensorsTrack(String eventId, Map<String, String> properties, boolean isFlush) {
        CALLS.add(new Object[] {eventId, properties, isFlush});
    }
}
