package com.garvobex.seasdk.btcore.common.event;

import android.util.Log;

import com.garvobex.seasdk.btcore.UbEventBusIndex;

import org.greenrobot.eventbus.EventBus;

/**
 * Owns the SDK's event bus, built with the generated UbEventBusIndex so its subscribers are found
 * without reflection and keep their priorities.
 */
public class SdkEventManager {
    private static final EventBus EVENT_BUS = EventBus.builder().addIndex(new UbEventBusIndex()).build();
    private static final SdkEventManager INSTANCE = new SdkEventManager();

    static {
        registerImmediate(INSTANCE);
    }

    public static void registerImmediate(Object subscriber) {
        if (!EVENT_BUS.isRegistered(subscriber)) {
            EVENT_BUS.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        if (EVENT_BUS.isRegistered(subscriber)) {
            EVENT_BUS.unregister(subscriber);
        }
    }

    public static void post(Object event) {
        EVENT_BUS.post(event);
    }

    /**
     * Gets each LifecycleEvent first (highest priority in the index).
     */
    public void onLifecycleEvent(LifecycleEvent event) {
        Log.d("BtsdkLog", "onLifecycleEvent->" + event);
    }
}
