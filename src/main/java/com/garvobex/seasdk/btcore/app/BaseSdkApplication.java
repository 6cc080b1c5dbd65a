/*
 * Application base class that holds SDK start-up behind a separate loading screen. In
 * attachBaseContext it works out whether it runs in the main process and installs MultiDex on
 * pre-Lollipop devices. When forced permissions are missing or the cached expansion-file check
 * fails, it launches LoadResActivity, blocks until that activity sets FLAG_LOAD_FINISH, then reads
 * FLAG_EXITAPP. Both flags live in the BtFileUtil config store, which carries results between this
 * class and LoadResActivity. Unless exitApp is set, subclasses get attachBaseSdkContext and later
 * onSdkCreate, and onActivityCreated ends the process when exitApp is set.
 */
package com.garvobex.seasdk.btcore.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.multidex.MultiDex;

import com.adjust.sdk.Adjust;
import com.garvobex.seasdk.btcore.common.util.BTResourceUtil;
import com.garvobex.seasdk.btcore.common.util.BTScreenUtil;
import com.garvobex.seasdk.btcore.common.util.BtFileUtil;
import com.garvobex.seasdk.btcore.common.util.ContextUtil;
import com.garvobex.seasdk.btcore.common.util.permission.BTPermissionChecker;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * 继承于Application的基类
 *
 */
public abstract class BaseSdkApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Read from FLAG_EXITAPP after waiting for LoadResActivity; when true, SDK setup is skipped
     * and the first activity created makes the process exit.
     */
    protected boolean exitApp;
    /**
     * APK file time and version code, filled lazily by isAppChange and saved by installFinish.
     */
    private Long apkTimeStamp;
    private int apkVersionCode;
    private boolean isMainProcess;

    @Override
    public void onCreate() {
        super.onCreate();

        // Callbacks are registered even when exitApp is true, so that onActivityCreated can close
        // the first activity that starts.
        if (this.isMainProcess) {
            this.registerActivityLifecycleCallbacks(this);

            if (!this.exitApp) {
                this.onSdkCreate();

                // A stored referrer is forwarded to Adjust once and then overwritten with an empty
                // string, so the next launch sends nothing.
                String referrer = BtFileUtil.readConfigFromFile(this, "referrer", "");

                if (!TextUtils.isEmpty(referrer)) {
                    Adjust.getDefaultInstance().sendReferrer(referrer, this);

                    BtFileUtil.writeConfigToFile(this, "referrer", "");
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        ContextUtil.init(BTResourceUtil.changeLocale(base, null));

        // quickStart returns true in a process whose name contains ":loadres", and that process
        // skips the whole gate below.
        this.isMainProcess = !this.quickStart();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && this.isMainProcess) {
            // When the APK changed since the last recorded install, MultiDex is installed while
            // LoadResActivity is shown, and installFinish records the APK so the next launch takes
            // the plain branch.
            if (this.isAppChange(base)) {
                this.waitForLoad(base);
                MultiDex.install(BaseSdkApplication.this);
                this.installFinish(base);
            } else {
                MultiDex.install(this);
            }
        }

        if (this.isMainProcess) {
            boolean isPassAllForceAgreepermission = BTPermissionChecker.getInstance().isPassAllForceAgreeermissions(base);
            // A positive btObbSize means an expansion file is expected; zero or less leaves
            // obbFileVaild true and skips the check.
            long obbSize = Long.valueOf(BTResourceUtil.getApplicationMetaData("btObbSize"));

            boolean obbFileVaild = true;

            if (obbSize > 0) {
                try {
                    int versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
                    String expansionFile = Helpers.getExpansionAPKFileName(BaseSdkApplication.this, true, versionCode);
                    // The cached flag is the validity that LoadResActivity stored under the
                    // expansion file name, and only when it is true is the file also checked on
                    // disk against obbSize. If an exception is thrown, obbFileVaild keeps the
                    // value it had reached.
                    obbFileVaild = BtFileUtil.readBooleanConfigFromFile(BaseSdkApplication.this, expansionFile, false);

                    if (obbFileVaild) {
                        obbFileVaild = Helpers.doesFileExist(BaseSdkApplication.this, expansionFile, obbSize, false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Example: all forced permissions granted and btObbSize 0 means no wait, exitApp stays
            // false, and attachBaseSdkContext runs.
            if (!isPassAllForceAgreepermission || !obbFileVaild) {
                this.waitForLoad(base);//等待dex加载完成即。。LoadResActivity已执行完成。。。。。。获取exitApp状态
                this.exitApp = BtFileUtil.readBooleanConfigFromFile(this, LoadResActivity.FLAG_EXITAPP, false);
            }
        }

        if (this.isMainProcess && !this.exitApp) {
            this.attachBaseSdkContext(base);
        }
    }

    /**
     * Clears FLAG_LOAD_FINISH first so that a true value left from an earlier run cannot end the
     * wait early. It then starts LoadResActivity in a new task and polls the flag every 50 ms on
     * the calling thread until it reads true; in the shown code only LoadResActivity.close sets
     * it. An interrupt is printed and polling goes on.
     */
    private void waitForLoad(Context base) {
        BtFileUtil.writeBooleanConfigToFile(BaseSdkApplication.this, LoadResActivity.FLAG_LOAD_FINISH, false);
        Intent intent = new Intent(this, LoadResActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        base.startActivity(intent);

        boolean flag = false;
        while (!flag) {
            flag = BtFileUtil.readBooleanConfigFromFile(BaseSdkApplication.this, LoadResActivity.FLAG_LOAD_FINISH, false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any exception while reading the process name makes this return false, so the process counts
     * as the main one.
     */
    public boolean quickStart() {
        try {
            String processName = BaseSdkApplication.getCurProcessName(this);
            return TextUtils.indexOf(processName, ":loadres") > -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Compares the APK's file time and version code with the values saved by installFinish. The
     * stored defaults are 0, so a first launch reports a change. The APK values are read only on
     * the first call and are then kept in fields.
     */
    private boolean isAppChange(Context base) {
        if (this.apkTimeStamp == null) {
            ApplicationInfo info = this.getApplicationInfo();
            this.apkTimeStamp = new File(info.sourceDir).lastModified();

            PackageInfo packageInfo = this.getPackageInfo(base);
            this.apkVersionCode = packageInfo.versionCode;
        }

        SharedPreferences sp = base.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);

        long timeStamp = sp.getLong("apkTimeStamp", 0);
        int versionCode = sp.getInt("apkVersionCode", 0);

        return this.apkTimeStamp != timeStamp || this.apkVersionCode != versionCode;
    }

    /**
     * For each manifest entry whose name contains ".dex", except "classes.dex", maps its
     * SHA1-Digest to a boolean stored in SharedPreferences under that digest, defaulting to false.
     * Any exception returns null rather than a partial map.
     */
    private Map<String, Boolean> get2thDexSHA1(Context context) {
        ApplicationInfo ai = context.getApplicationInfo();
        String source = ai.sourceDir;

        Map<String, Boolean> sha1Check = new ArrayMap<>();
        JarFile jar;
        try {
            jar = new JarFile(source);
            Manifest mf = jar.getManifest();
            Map<String, Attributes> map = mf.getEntries();

            SharedPreferences sp = context.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);

            for (String key : map.keySet()) {
                if (key.lastIndexOf(".dex") > -1 && !"classes.dex".equals(key)) {
                    Attributes a = map.get(key);
                    String sha1 = a.getValue("SHA1-Digest");

                    boolean check = sp.getBoolean(sha1, false);
                    sha1Check.put(sha1, check);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return sha1Check;
    }

    /**
     * Must follow isAppChange, which fills apkTimeStamp, because putLong unboxes it.
     */
    public void installFinish(Context base) {
        SharedPreferences sp = base.getSharedPreferences(this.getPackageName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("apkTimeStamp", this.apkTimeStamp);
        editor.putInt("apkVersionCode", this.apkVersionCode);
        editor.apply();
    }

    public abstract void attachBaseSdkContext(Context base);

    /**
     * Matches this process id against the running processes; returns null when none matches or the
     * lookup throws.
     */
    public static String getCurProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * On NameNotFoundException it returns an empty PackageInfo, whose versionCode is 0.
     */
    public PackageInfo getPackageInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            pi = new PackageInfo();
        }
        return pi;
    }

    public abstract void onSdkCreate();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-hides the navigation bar on the activity that onActivityResumed recorded.
        if(ContextUtil.getCurrentActivity() != null && ContextUtil.getCurrentActivity().getWindow() != null) {
            BTScreenUtil.getInstance(this).hideNavigationBar(ContextUtil.getCurrentActivity().getWindow());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // finish followed by System.exit(0) ends the whole process, so nothing after this callback
        // runs.
        if (this.exitApp) {
            activity.finish();
            System.exit(0);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ContextUtil.upCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
