/*
 * Builds a static EventBus subscriber index so that, for the four listed classes, EventBus reads
 * their subscriber methods from a map instead of scanning them by reflection. The map is filled
 * once in the static initializer and afterwards only read through getSubscriberInfo.
 */
package com.garvobex.seasdk.btcore;

import com.garvobex.seasdk.btcore.app.LoadResActivity;
import com.garvobex.seasdk.btcore.common.event.LifecycleEvent;
import com.garvobex.seasdk.btcore.common.event.SdkCheckPermisionEvent;
import com.garvobex.seasdk.btcore.common.event.SdkEvent;
import com.garvobex.seasdk.btcore.common.event.SdkEventManager;
import com.garvobex.seasdk.btcore.common.util.media.MediaPicker;
import com.garvobex.seasdk.btcore.common.util.permission.BTPermissionChecker;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class UbEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by subscriber class and written only during class initialization.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<>();

        // The Integer.MAX_VALUE priority makes SdkEventManager receive each LifecycleEvent before
        // MediaPicker, whose entry uses the default priority; the trailing false marks the method
        // as not sticky. The true flag in each SimpleSubscriberInfo asks EventBus to check
        // superclasses as well.
        putIndex(new SimpleSubscriberInfo(SdkEventManager.class, true,
                new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLifecycleEvent", LifecycleEvent.class, ThreadMode.MAIN, Integer.MAX_VALUE, false),
        }));

        putIndex(new SimpleSubscriberInfo(BTPermissionChecker.class, true,
                new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSdkCheckPermisionEvent", SdkCheckPermisionEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(LoadResActivity.class, true,
                new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSdkEvent", SdkEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(MediaPicker.class, true,
                new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLifecycleEvent", LifecycleEvent.class, ThreadMode.MAIN),
        }));

    }

    /**
     * A second entry for the same class would replace the first one.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // A null result tells EventBus the class is not in this index.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
