/*
 * Tracks whether the app is in the foreground by counting started and resumed activities, and
 * tells registered listeners when that changes. Each start, resume, pause and stop callback
 * adjusts its counter and then calls notifyIfStateChanged. That method compares the new visibility
 * with isVisible and calls onForeground or onBackground on every listener only on a change. The
 * remaining callbacks just log.
 */
package com.naver.kaleido;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ActivityLifeCycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    static final Logger log = LoggerFactory.getLogger(ActivityLifeCycleHandler.class);
    /**
     * Starts true, so the first activity start fires no onForeground; only a later drop to zero
     * and return does.
     */
    private boolean isVisible = true;
    private int started = 0;
    private int resumed = 0;
    private List<ApplicationStateChangeListener> listeners = new ArrayList<ApplicationStateChangeListener>();

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        logAppStatus("onActivityCreated()");
    }

    @Override public void onActivityStarted(Activity activity) {
        started++;
        logAppStatus("onActivityStarted()");
        notifyIfStateChanged();
    }

    @Override public void onActivityResumed(Activity activity) {
        resumed++;
        logAppStatus("onActivityResumed()");
        notifyIfStateChanged();
    }

    @Override public void onActivityPaused(Activity activity) {
        resumed--;
        // Clamped at zero so an extra pause cannot leave the count negative, where the next resume
        // would still read zero.
        resumed = (resumed >= 0 ? resumed : 0);
        logAppStatus("onActivityPaused()");
        notifyIfStateChanged();
    }

    @Override public void onActivityStopped(Activity activity) {
        started--;
        started = (started >= 0 ? started : 0);
        logAppStatus("onActivityStopped()");
        notifyIfStateChanged();
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * The handler stays registered with the application, since other activities go on counting.
     */
    @Override public void onActivityDestroyed(Activity activity) {
        logAppStatus("onActivityDestroyed()");
    }
    @Override public void onTrimMemory(int level) {
        logAppStatus("onTrimMemory()");
    }
    @Override public void onConfigurationChanged(Configuration newConfig) {
        logAppStatus("onConfigurationChanged()");
    }

    @Override public void onLowMemory() {
        logAppStatus("onLowMemory()");
    }

    public ActivityLifeCycleHandler() {
        super();
    }
    
    /**
     * Listeners are kept for the handler's life and called in registration order.
     */
    public void register(ApplicationStateChangeListener visitor) {
        this.listeners.add(visitor);
        log.info("ActivityLifeCycleHandler has visitor");
    }
    
    private void notifyIfStateChanged() {
        // Visible while either count is above zero. Example: when activity A opens B, A pauses, B
        // starts and resumes, then A stops, so started never reaches zero and no event fires; when
        // A alone pauses (resumed 0, started 1) and then stops (started 0), only the stop flips to
        // background.
        boolean curValue = (started > 0 || resumed > 0) ? true : false;
        
        if (curValue == this.isVisible) {
            return;
        }
        
        this.isVisible = curValue;
        if (this.isVisible == false) {
            for (ApplicationStateChangeListener l : listeners) {
                l.onBackground();
            }
        } else {
            for (ApplicationStateChangeListener l : listeners) {
                l.onForeground();
            }
        }
    }

    private void logAppStatus(String message) {
        log.info(message);
    }
}
