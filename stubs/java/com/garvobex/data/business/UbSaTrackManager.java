// Stand-in for the game-data analytics SDK: records each event in CALLS, sends nothing.
package com.garvobex.data.business;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UbSaTrackManager {
    /** Each event as {eventId, properties, isFlush}. */
    public static final List<Object[]> CALLS = new CopyOnWriteArrayList<>();

    public static void sensorsTrack(String eventId, Map<String, String> properties, boolean isFlush) {
        CALLS.add(new Object[] {eventId, properties, isFlush});
    }
}
