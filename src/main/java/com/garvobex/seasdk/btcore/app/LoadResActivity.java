/*
 * Loading screen that decides whether the app may start. It shows an optional splash image under a
 * loading view and makes sure secondary dex files are loaded, using MultiDex on a background
 * thread before Lollipop. It then subscribes to SDK events and starts the permission check. The
 * CHECK_PERMISSIONS_RES result decides the outcome: failure stores FLAG_EXITAPP true, and success
 * stores false either at once or after ObbHandler has validated and, if needed, downloaded the
 * expansion file, with progress shown as tips. close then sets FLAG_LOAD_FINISH, which ends the
 * wait in BaseSdkApplication, and exits this process; onDestroy may relaunch the main process.
 */
package com.garvobex.seasdk.btcore.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;

import com.garvobex.seasdk.btcore.common.constant.EventType;
import com.garvobex.seasdk.btcore.common.event.SdkCheckPermisionEvent;
import com.garvobex.seasdk.btcore.common.event.SdkEvent;
import com.garvobex.seasdk.btcore.common.event.SdkEventManager;
import com.garvobex.seasdk.btcore.common.util.AssetsUtil;
import com.garvobex.seasdk.btcore.common.util.BTResourceUtil;
import com.garvobex.seasdk.btcore.common.util.BTScreenUtil;
import com.garvobex.seasdk.btcore.common.util.BtFileUtil;
import com.garvobex.seasdk.btcore.common.util.ContextUtil;
import com.garvobex.seasdk.btcore.common.util.RunnableHandler;
import com.garvobex.seasdk.btcore.common.util.permission.BTPermissionChecker;
import com.garvobex.seasdk.btcore.widget.LoadingView;
import com.garvobex.seasdk.btcore.widget.UbAlertDialog;
import com.garvobex.seasdk.btcore.widget.UbDialog;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.belravel.sdk.obblib.ObbHandler;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 加载资源Activity
 *
 */
public class LoadResActivity extends Activity {
    /**
     * Created by addLoading and cleared in onDestroy, which is why setTips checks it for null.
     */
    private LoadingView loadingView;
    /**
     * True only after the permission check passed and btObbSize is positive; it gates the
     * ObbHandler calls in onResume and onDestroy.
     */
    private boolean hasObb;
    /**
     * Set in onDexLoaded; before that, onResume and onDestroy skip the permission and OBB work.
     */
    private boolean dexLoaded;

    /**
     * Keys in the BtFileUtil config store that BaseSdkApplication also reads: FLAG_LOAD_FINISH
     * ends its wait loop, and FLAG_EXITAPP tells it whether to stop the app.
     */
    public final static String FLAG_LOAD_FINISH = "FLAG_LOAD_FINISH";
    public static final String FLAG_EXITAPP = "FLAG_EXITAPP";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //设置全屏
        BTScreenUtil.getInstance(this).requestFullScreen(this);

        super.onCreate(savedInstanceState);

        Log.d("BtsdkLog", "LoadResActivity onCreate...");

        ContextUtil.upCurrentActivity(this);

        try {
            // A failure here is only logged, and loading continues in the current orientation.
            int launcherOrientation = BTScreenUtil.getInstance(this).getLauncherOrientation(LoadResActivity.this);
            if (this.getRequestedOrientation() != launcherOrientation){
                this.setRequestedOrientation(launcherOrientation);
            }
        } catch (Exception e) {
            Log.e("BtsdkLog", "设置屏幕方向失败： " + e.getMessage());
        }

        // Only the first splash file is used, read from assets under "garvobex/". It goes in at
        // index 0 so the loading view added next draws on top.
        List<String> splashNames = AssetsUtil.getInstance().getSplashFile(this);

        if (!splashNames.isEmpty()) {
            this.bgImageView = new ImageView(this);
            this.bgImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap bitmap = AssetsUtil.getInstance().getBitmapByName(this.getApplicationContext(), "garvobex/" + splashNames.get(0));
            this.bgImageView.setImageBitmap(bitmap);

            ViewGroup decorView = (ViewGroup) this.getWindow().getDecorView();
            decorView.addView(this.bgImageView, 0);
        }

        // Added after the splash image so that the loading view is drawn above it.
        addLoading();

        // Example: on SDK 22 onDexLoaded runs at once on the main thread; on SDK 19 a background
        // thread installs MultiDex first; on SDK 21 the thread is still used but skips MultiDex.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            this.onDexLoaded();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        MultiDex.install(LoadResActivity.this);
                    }
                    LoadResActivity.this.onDexLoaded();
                }
            }).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This work waits for onDexLoaded. Resuming, for example after returning from settings,
        // lets the permission checker act again and lets a paused OBB download continue.
        if (this.dexLoaded) {
            BTPermissionChecker.getInstance().onResume(this);

            if (this.hasObb) {
                ObbHandler.getInstance().requestContinueDownload();
            }
        }
    }

    private void onDexLoaded() {
        this.dexLoaded = true;
        // Registration comes before the permission check so that this activity is already a
        // subscriber when the result event is posted.
        SdkEventManager.registerImmediate(LoadResActivity.this);

        BTResourceUtil.changeLocale(this, null);

        BTPermissionChecker.getInstance().checkPermissionOnInit(LoadResActivity.this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSdkEvent(SdkEvent sdkEvent) {
        // Only the permission result is handled, and the cast relies on events of this type being
        // SdkCheckPermisionEvent. Unregistering right away means later events are no longer
        // delivered here.
        if (sdkEvent.getEventType() == EventType.CHECK_PERMISSIONS_RES) {
            SdkCheckPermisionEvent checkPermisionEvent = (SdkCheckPermisionEvent) sdkEvent;
            SdkEventManager.unregister(this);
            // The outcome is written to FLAG_EXITAPP. Failed permissions store true and close.
            // Passed permissions with no expansion file store false and close. With an expansion
            // file, the decision waits for onValidateObbFinish.
            if (BTPermissionChecker.getInstance().assertResults(checkPermisionEvent.getPermissions(), checkPermisionEvent.getResults())) {
                //用于验证obb文件
                long obbSize = Long.valueOf(BTResourceUtil.getApplicationMetaData("btObbSize"));
                this.hasObb = obbSize > 0;

                if (this.hasObb) {
                    ObbHandler.getInstance().handleObb(this.getApplicationContext(), this.getIntent(), obbSize, new ObbHandler.IHandlerListener() {
                        @Override
                        public void onPreValidateObb() {
                            Log.d("BtsdkLog", "onPreValidateObb->........");
                            LoadResActivity.this.setTips(BTResourceUtil.findStringByName(LoadResActivity.this, "tips_obb_validate"));
                        }

                        @Override
                        public void onDownloadProgress(DownloadProgressInfo downloadProgressInfo) {
                            // The percentage is overall progress times 100 divided by the total;
                            // for example, 50 of 200 gives 25.
                            Log.d("BtsdkLog", "onDownloadProgress->AverageSpeed:" + LoadResActivity.this.getApplicationContext().getString(BTResourceUtil.findStringIdByName("kilobytes_per_second"), Helpers.getSpeedString(downloadProgressInfo.mCurrentSpeed)) + " TimeRemaining:" + LoadResActivity.this.getApplicationContext().getString(BTResourceUtil.findStringIdByName("time_remaining"), Helpers.getTimeRemaining(downloadProgressInfo.mTimeRemaining)) + " Progress:" + Long.toString(downloadProgressInfo.mOverallProgress * 100 / downloadProgressInfo.mOverallTotal) + "% ProgressString:" + Helpers.getDownloadProgressString(downloadProgressInfo.mOverallProgress,
                                    downloadProgressInfo.mOverallTotal));
                            LoadResActivity.this.setTips("Downloading  " + LoadResActivity.this.getApplicationContext().getString(BTResourceUtil.findStringIdByName("kilobytes_per_second"), Helpers.getSpeedString(downloadProgressInfo.mCurrentSpeed)) + "\n" + Helpers.getDownloadProgressString(downloadProgressInfo.mOverallProgress,
                                    downloadProgressInfo.mOverallTotal));
                        }

                        @Override
                        public void onDownloadStateChanged(int newState, String description) {
                            Log.d("BtsdkLog", "onDownloadStateChanged->newState:" + newState + " des:" + description);
                            LoadResActivity.this.setTips(description);

                            // While the download is paused, any open dialog is replaced by a new
                            // non-cancelable one, so at most one is shown. Its positive button
                            // allows cellular data and resumes, and its negative button opens
                            // Wi-Fi settings. In any other state, an open dialog is dismissed.
                            if (ObbHandler.getInstance().isPaused()) {
                                if (LoadResActivity.this.networkAlertDialog != null) {
                                    LoadResActivity.this.networkAlertDialog.dismissDialog();
                                    LoadResActivity.this.networkAlertDialog = null;
                                }

                                LoadResActivity.this.networkAlertDialog = UbAlertDialog.newInstance(BTResourceUtil.findStringByName(LoadResActivity.this, "tips_download_paused"), BTResourceUtil.findStringByName(LoadResActivity.this, "tips_download_try"), BTResourceUtil.findStringByName(LoadResActivity.this, "tips_download_towifi"), new UbDialog.DialogListener() {
                                    @Override
                                    public void onDialogPositiveClick(DialogInterface dialog) {
                                        LoadResActivity.this.networkAlertDialog = null;
                                        ObbHandler.getInstance().enableCellular();
                                        ObbHandler.getInstance().requestContinueDownload();
                                    }

                                    @Override
                                    public void onDialogNegativeClick(DialogInterface dialog) {
                                        LoadResActivity.this.networkAlertDialog = null;
                                        ObbHandler.getInstance().toWifiSettings();
                                    }
                                });

                                LoadResActivity.this.networkAlertDialog.setCancelable(false);
                                LoadResActivity.this.networkAlertDialog.showDialog(LoadResActivity.this);
                            } else if (LoadResActivity.this.networkAlertDialog != null) {
                                LoadResActivity.this.networkAlertDialog.dismissDialog();
                                LoadResActivity.this.networkAlertDialog = null;
                            }
                        }

                        @Override
                        public void onValidateObbFinish(Boolean valid) {
                            Log.d("BtsdkLog", "onValidateObbFinish->valid:" + valid);

                            try {
                                // Caches the result under the expansion file name, the key
                                // BaseSdkApplication reads on the next start to decide whether
                                // this screen is needed.
                                int versionCode = LoadResActivity.this.getPackageManager().getPackageInfo(LoadResActivity.this.getApplicationContext().getPackageName(), 0).versionCode;
                                String expansionFile = Helpers.getExpansionAPKFileName(LoadResActivity.this.getApplicationContext(), true, versionCode);
                                BtFileUtil.writeBooleanConfigToFile(LoadResActivity.this.getApplicationContext(), expansionFile, valid);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (valid) {
                                BtFileUtil.writeBooleanConfigToFile(LoadResActivity.this.getApplicationContext(), FLAG_EXITAPP, false);
                                LoadResActivity.this.close();
                            } else {
                                // An invalid file restarts handling with this same listener, so
                                // validation and download repeat until a valid result arrives.
                                ObbHandler.getInstance().handleObb(LoadResActivity.this.getApplicationContext(), LoadResActivity.this.getIntent(), obbSize, this);
                            }
                        }
                    });
                } else {
                    BtFileUtil.writeBooleanConfigToFile(this, FLAG_EXITAPP, false);
                    this.close();
                }
            } else {
                BtFileUtil.writeBooleanConfigToFile(this, FLAG_EXITAPP, true);
                this.close();
            }
        }
    }

    /**
     * 设置提示语
     */
    private void setTips(String text) {
        // loadingView is null after onDestroy, so late tips change nothing.
        if (this.loadingView != null) {
            loadingView.setContentText(text);
        }
    }

    /**
     * 添加Loading
     */
    private void addLoading() {
        loadingView = new LoadingView(this.getApplicationContext());
        ViewGroup decorView = (ViewGroup) this.getWindow().getDecorView();
        decorView.addView(loadingView);

        String msg = BTResourceUtil.findStringByName(this.getApplicationContext(), "tips_loading");
        loadingView.setContentText(msg);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            BTScreenUtil.getInstance(this).hideNavigationBar(getWindow());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        BTScreenUtil.getInstance(this).hideNavigationBar(getWindow());
    }

    public void close() {
        // The dialog and the Handler created below need the UI thread, whichever thread calls
        // close.
        RunnableHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (LoadResActivity.this.networkAlertDialog != null) {
                    LoadResActivity.this.networkAlertDialog.dismiss();
                    LoadResActivity.this.networkAlertDialog = null;
                }

                // This write releases BaseSdkApplication.waitForLoad, and the finish and exit
                // follow 500 ms later.
                BtFileUtil.writeBooleanConfigToFile(LoadResActivity.this, FLAG_LOAD_FINISH, true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        System.exit(0);
                    }
                }, 500);
            }
        });
    }

    /**
     * At most one dialog is referenced at a time, and each button handler clears the reference.
     */
    private UbAlertDialog networkAlertDialog;
    /**
     * Stays null when no splash file exists.
     */
    private ImageView bgImageView;


    @Override
    protected void onDestroy() {
        super.onDestroy();

        AssetsUtil.getInstance().recycleBitmap(this.bgImageView);
        if (this.loadingView != null) {
            this.loadingView.onDestroy();
            this.loadingView = null;
        }
        this.bgImageView = null;

        // After a full load, the main process may be relaunched and the OBB connection is dropped;
        // the process exits in every case.
        if (this.dexLoaded) {
            this.restartMainProsseceIfNeed();

            if (this.hasObb) {
                ObbHandler.getInstance().disconnect();
            }
        }
        System.exit(0);
    }

    /**
     * Does nothing when FLAG_EXITAPP is true. Otherwise, if no running process is named exactly as
     * the package, it starts the launcher intent, for example when the main process ended while
     * this screen was up.
     */
    private void restartMainProsseceIfNeed() {
        boolean exitApp = BtFileUtil.readBooleanConfigFromFile(this, FLAG_EXITAPP, false);
        if (exitApp) {
            return;
        }

        boolean reStartMain = true;

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : procInfos) {
            if (appProcess.processName.equals(getPackageName())) {
                reStartMain = false;
            }
        }

        if (reStartMain) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            this.startActivity(launchIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults
    ) {
        // Forwards the system's permission results to BTPermissionChecker.
        BTPermissionChecker.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of finishing this activity, so the
        // loading flow keeps running.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }
}
