/*
 * Logs each lifecycle event handed to it under the BtsdkLog tag.
 */
package com.garvobex.seasdk.btcore.common.util.media;

import android.util.Log;

import com.garvobex.seasdk.btcore.common.event.LifecycleEvent;

public class MediaPicker {

    public void onLifecycleEvent(LifecycleEvent event) {
        Log.d("BtsdkLog", "MediaPicker onLifecycleEvent->" + event);
    }
}
