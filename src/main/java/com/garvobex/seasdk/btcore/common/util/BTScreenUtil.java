package com.garvobex.seasdk.btcore.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Full screen, hidden navigation bar and the launcher's orientation.
 */
public class BTScreenUtil {
    private static BTScreenUtil instance;

    public static synchronized BTScreenUtil getInstance(Context context) {
        if (instance == null) {
            instance = new BTScreenUtil();
        }
        return instance;
    }

    /**
     * Must run before the activity's content is set, i.e. before super.onCreate in a subclass
     * that sets its content there.
     */
    public void requestFullScreen(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void hideNavigationBar(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The screenOrientation of the package's launcher activity.
     */
    public int getLauncherOrientation(Activity activity) throws PackageManager.NameNotFoundException {
        PackageManager pm = activity.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(activity.getPackageName());
        return pm.getActivityInfo(launchIntent.getComponent(), 0).screenOrientation;
    }
}
