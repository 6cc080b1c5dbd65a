// Stand-in for the expansion-file downloader library (not served by Maven): its helpers, working
// on the local OBB folder. The state texts are the app's strings named state_*.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers {

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static File getSaveFilePath(Context c) {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
    }

    /**
     * True when the file is in the OBB folder with exactly fileSize bytes; a file of another size
     * is deleted when deleteFileOnMismatch is set.
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(getSaveFilePath(c), fileName);
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }

    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    public static String getTimeRemaining(long durationInMilliseconds) {
        long seconds = durationInMilliseconds / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%02d:%02d", seconds / 3600, seconds / 60 % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format(Locale.US, "%.2fMB /%.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
    }

    /**
     * The library maps each of its many states to its own string. Here only these are mapped, and
     * the rest give state_unknown. getIdentifier returns 0 when the app has no string of that
     * name.
     */
    public static int getDownloaderStringResourceIDFromState(Context c, int state) {
        String name;
        switch (state) {
            case IDownloaderClient.STATE_COMPLETED:
                name = "state_completed";
                break;
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
                name = "state_paused_network_unavailable";
                break;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                name = "state_paused_need_cellular_permission";
                break;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                name = "state_failed_unlicensed";
                break;
            default:
                name = "state_unknown";
        }
        return c.getResources().getIdentifier(name, "string", c.getPackageName());
    }
}
