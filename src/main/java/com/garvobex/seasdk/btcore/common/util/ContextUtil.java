package com.garvobex.seasdk.btcore.common.util;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Keeps the context given at start and the activity in front. The context is the
 * locale-adjusted base of the Application; its getApplicationContext() is still null while
 * attachBaseContext runs, so it is kept as given.
 */
public class ContextUtil {
    private static Context context;
    private static WeakReference<Activity> currentActivity;

    public static void init(Context ctx) {
        context = ctx;
    }

    static Context getContext() {
        return context;
    }

    public static void upCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * Null until an activity has been resumed, or after it has been collected.
     */
    public static Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }
}
