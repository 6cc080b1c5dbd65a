package com.garvobex.seasdk.btcore.common.event;

import com.garvobex.seasdk.btcore.common.constant.EventType;

/**
 * A permission check request (results null) or its answer (one grant result per permission).
 */
public class SdkCheckPermisionEvent extends SdkEvent {
    private final String[] permissions;
    private final int[] results;

    public SdkCheckPermisionEvent(EventType eventType, String[] permissions, int[] results) {
        super(eventType);
        this.permissions = permissions;
        this.results = results;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public int[] getResults() {
        return results;
    }
}
