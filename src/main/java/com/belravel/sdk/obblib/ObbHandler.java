package com.belravel.sdk.obblib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.garvobex.seasdk.btcore.common.util.RunnableHandler;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

/**
 * The main expansion file (OBB): validates it when present, else downloads it through the
 * expansion downloader. Every listener call runs on the main thread.
 */
public class ObbHandler implements IDownloaderClient {
    private static ObbHandler instance;

    private Context context;
    private long obbSize;
    private IHandlerListener listener;
    private IStub downloaderStub;
    private IDownloaderService remoteService;
    private int state;

    public interface IHandlerListener {
        void onPreValidateObb();

        void onDownloadProgress(DownloadProgressInfo progress);

        void onDownloadStateChanged(int newState, String description);

        void onValidateObbFinish(Boolean valid);
    }

    public static synchronized ObbHandler getInstance() {
        if (instance == null) {
            instance = new ObbHandler();
        }
        return instance;
    }

    /**
     * launchIntent is the screen the download would return to; this downloader shows no
     * notification, so it is not used.
     */
    public void handleObb(Context appCtx, Intent launchIntent, long obbSize, IHandlerListener listener) {
        this.context = appCtx;
        this.obbSize = obbSize;
        this.listener = listener;

        String fileName = this.getObbFileName();
        if (Helpers.doesFileExist(appCtx, fileName, obbSize, false)) {
            this.validateObb(fileName);
        } else {
            this.disconnect();
            this.downloaderStub = DownloaderClientMarshaller.CreateStub(this);
            this.downloaderStub.connect(appCtx);
        }
    }

    private String getObbFileName() {
        int versionCode = 0;
        try {
            versionCode = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return Helpers.getExpansionAPKFileName(this.context, true, versionCode);
    }

    /**
     * Checks the file on a worker thread. A bad file is deleted, so that the next handleObb
     * downloads it again instead of checking the same file.
     */
    private void validateObb(final String fileName) {
        this.listener.onPreValidateObb();
        final IHandlerListener validateListener = this.listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(Helpers.getSaveFilePath(ObbHandler.this.context), fileName);
                final boolean valid = ObbHandler.this.isValid(file);
                if (!valid && !file.delete()) {
                    Log.e("BtsdkLog", "delete obb failed: " + file);
                }
                RunnableHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        validateListener.onValidateObbFinish(valid);
                    }
                });
            }
        }).start();
    }

    /**
     * Readable and of the expected size; a zip must also read through with every entry's CRC
     * right (a file that is not a zip has no entries to check).
     */
    private boolean isValid(File file) {
        if (!file.canRead() || file.length() != this.obbSize) {
            return false;
        }
        byte[] buffer = new byte[64 * 1024];
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            while (zip.getNextEntry() != null) {
                while (zip.read(buffer) != -1) {
                    // reading to the end checks the CRC
                }
            }
            return true;
        } catch (IOException e) {
            Log.e("BtsdkLog", "obb invalid: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void onServiceConnected(IDownloaderService service) {
        this.remoteService = service;
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        this.state = newState;
        this.listener.onDownloadStateChanged(newState, this.context.getString(Helpers.getDownloaderStringResourceIDFromState(this.context, newState)));
        if (newState == STATE_COMPLETED) {
            this.validateObb(this.getObbFileName());
        }
    }

    /**
     * Progress without a known total is not passed on: the listener divides by it.
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        if (progress.mOverallTotal > 0) {
            this.listener.onDownloadProgress(progress);
        }
    }

    public boolean isPaused() {
        return this.state == STATE_PAUSED_NEED_CELLULAR_PERMISSION
                || this.state == STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION;
    }

    public void enableCellular() {
        if (this.remoteService != null) {
            this.remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        }
    }

    public void requestContinueDownload() {
        if (this.remoteService != null) {
            this.remoteService.requestContinueDownload();
        }
    }

    public void toWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    public void disconnect() {
        if (this.downloaderStub != null) {
            this.downloaderStub.disconnect(this.context);
            this.downloaderStub = null;
        }
        this.remoteService = null;
    }
}
