/*
 * checkPermissionOnInit keeps the activity weakly and posts a request. The main-thread subscriber
 * then either answers at once or shows the system dialog for what is missing. The activity must
 * forward onRequestPermissionsResult and onResume, and these post the answer. The pending flag
 * links the dialog path and the settings path, so whichever finishes first answers and the other
 * stays quiet.
 */
package com.garvobex.seasdk.btcore.common.util.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.garvobex.seasdk.btcore.common.constant.EventType;
import com.garvobex.seasdk.btcore.common.event.SdkCheckPermisionEvent;
import com.garvobex.seasdk.btcore.common.event.SdkEventManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The force-agree permissions are the runtime (dangerous) ones that the manifest requests: the
 * game cannot run without them. The check is asked for with a CHECK_PERMISSIONS event and answered
 * with a CHECK_PERMISSIONS_RES event on the SDK's bus.
 */
public class BTPermissionChecker {
    /**
     * Lets onRequestPermissionsResult skip results of other permission requests made by the same
     * activity.
     */
    private static final int REQUEST_CODE = 0x6274;
    private static BTPermissionChecker instance;

    /**
     * Starts empty, so any request posted before checkPermissionOnInit is ignored. It is weak
     * because this singleton lives for the process and must not hold on to a finished activity.
     */
    private WeakReference<Activity> checkingActivity = new WeakReference<>(null);
    /**
     * Becomes true when the system dialog is shown. It is cleared by the dialog's result, or by
     * onResume once everything is granted.
     */
    private boolean pending;

    private BTPermissionChecker() {
        // Registration happens on the first getInstance, before checkPermissionOnInit can post, so
        // the request finds this subscriber.
        SdkEventManager.registerImmediate(this);
    }

    public static synchronized BTPermissionChecker getInstance() {
        if (instance == null) {
            instance = new BTPermissionChecker();
        }
        return instance;
    }

    /**
     * Uses the given context only: it may be a bare base context during attachBaseContext.
     */
    public boolean isPassAllForceAgreeermissions(Context context) {
        // A manifest with no dangerous permissions gives an empty list, hence zero missing and
        // true.
        return this.getMissing(context, this.getForceAgreePermissions(context)).length == 0;
    }

    public void checkPermissionOnInit(Activity activity) {
        this.checkingActivity = new WeakReference<>(activity);
        // Null results mark this event as a request rather than an answer.
        SdkEventManager.post(new SdkCheckPermisionEvent(EventType.CHECK_PERMISSIONS, this.getForceAgreePermissions(activity), null));
    }

    /**
     * Handles the request only; this checker also receives its own answers and ignores them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSdkCheckPermisionEvent(SdkCheckPermisionEvent event) {
        Activity activity = this.checkingActivity.get();
        if (event.getEventType() != EventType.CHECK_PERMISSIONS || activity == null) {
            return;
        }
        // Checks the permissions carried by the event, not a freshly read list.
        String[] missing = this.getMissing(activity, event.getPermissions());
        if (missing.length == 0) {
            this.postGranted(event.getPermissions());
        } else {
            this.pending = true;
            // Only the missing permissions are asked for. The answer comes back through
            // onRequestPermissionsResult.
            activity.requestPermissions(missing, REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            this.pending = false;
            // Passes on the system's arrays as they are. They cover only the permissions that were
            // asked for, not the full force-agree list.
            SdkEventManager.post(new SdkCheckPermisionEvent(EventType.CHECK_PERMISSIONS_RES, permissions, grantResults));
        }
    }

    /**
     * Back from the settings screen with a request still open: answers once all are granted.
     */
    public void onResume(Activity activity) {
        String[] permissions = this.getForceAgreePermissions(activity);
        // Because the flag is checked, a plain resume with no open request posts nothing. For
        // example, granting the last permission in settings and returning answers once and clears
        // the flag.
        if (this.pending && this.getMissing(activity, permissions).length == 0) {
            this.pending = false;
            this.postGranted(permissions);
        }
    }

    /**
     * Null results, as in a request event, or a length mismatch give false. For example, results
     * {0, -1} give false because -1 is PERMISSION_DENIED.
     */
    public boolean assertResults(String[] permissions, int[] results) {
        if (results == null || results.length != permissions.length) {
            return false;
        }
        for (int result : results) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void postGranted(String[] permissions) {
        int[] results = new int[permissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        SdkEventManager.post(new SdkCheckPermisionEvent(EventType.CHECK_PERMISSIONS_RES, permissions, results));
    }

    private String[] getForceAgreePermissions(Context context) {
        List<String> force = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    try {
                        // getProtection gives the base level without extra flags, so a dangerous
                        // permission that carries flags still matches.
                        if (pm.getPermissionInfo(permission, 0).getProtection() == PermissionInfo.PROTECTION_DANGEROUS) {
                            force.add(permission);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not a platform permission: nothing to ask the user.
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package itself cannot be found, the list is empty, so
            // isPassAllForceAgreeermissions then reports true.
            e.printStackTrace();
        }
        return force.toArray(new String[0]);
    }

    private String[] getMissing(Context context, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }
}
