/*
 * Base bus event carrying the EventType that subscribers check, such as a permission request
 * versus its answer.
 */
package com.garvobex.seasdk.btcore.common.event;

import com.garvobex.seasdk.btcore.common.constant.EventType;

public class SdkEvent {
    private final EventType eventType;

    public SdkEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return eventType;
    }
}
