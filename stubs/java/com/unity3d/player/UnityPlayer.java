// Stand-in for the Unity engine's player view and its message bridge. UnitySendMessage does not
// reach a game: it records and prints each message, so a run shows what the game would receive.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {
    /** The activity the engine calls into. */
    public static Activity currentActivity;
    /** Every message sent, as "gameObject|method|message". */
    public static final List<String> MESSAGES = new CopyOnWriteArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "|" + method + "|" + message;
        MESSAGES.add(line);
        Log.d("Unity", line);
        System.out.println("UnitySendMessage " + line);
    }
}
