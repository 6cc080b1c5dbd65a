/*
 * Runs each path of LoadResActivity directly. Paths covered: all permissions granted with no OBB
 * expected, a runtime permission refused or granted later in settings, an OBB present and
 * validated, one missing whose download waits for Wi-Fi, and a corrupt one that is removed. The
 * static helpers shape the manifest as Robolectric's package manager reports it, and
 * AppStartGateTest reuses them. Outcomes are read from the boolean config flags the activity
 * writes.
 */
package com.garvobex.seasdk.btcore.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvobex.seasdk.btcore.common.util.BtFileUtil;
import com.garvobex.seasdk.btcore.widget.LoadingView;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The loading screen, run directly in its host. Its answers are the flags it writes for the main
 * process. close() ends the process 500 ms later, so these tests never let the clock move and
 * never destroy the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadResActivityTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A flag that was never written reads as false.
     */
    static boolean flag(String key) {
        return BtFileUtil.readBooleanConfigFromFile(app(), key, false);
    }

    /** As if the manifest declared btObbSize with this many bytes. */
    static void setObbSize(long size) {
        // Edits the package info that Robolectric serves, so later reads of the metadata see this
        // size. The manifest's metaData bundle must already exist for this to work.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData.putLong("btObbSize", size);
    }

    /** The expansion file in the OBB folder, as the store would deliver it. */
    static File obbFile() {
        // Builds the path the downloader helpers compute for the main expansion file of version 0,
        // so the activity looks at this same file.
        return new File(Helpers.getSaveFilePath(app()), Helpers.getExpansionAPKFileName(app(), true, 0));
    }

    /** As if the manifest requested the camera permission, a runtime one that the user must grant. */
    static void requestCameraInManifest() {
        // Registers CAMERA as a dangerous permission and appends it to the requested list, so the
        // activity finds a runtime permission that is not yet granted.
        PermissionInfo camera = new PermissionInfo();
        camera.name = Manifest.permission.CAMERA;
        camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(app().getPackageManager()).addPermissionInfo(camera);
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        String[] requested = info.requestedPermissions;
        String[] withCamera = java.util.Arrays.copyOf(requested, requested.length + 1);
        withCamera[requested.length] = Manifest.permission.CAMERA;
        info.requestedPermissions = withCamera;
    }

    /**
     * The tip is the second child of the LoadingView. The helper fails the test when no
     * LoadingView is attached to the decor view.
     */
    private static String tip(LoadResActivity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decorView.getChildCount(); i++) {
            if (decorView.getChildAt(i) instanceof LoadingView) {
                return ((TextView) ((LoadingView) decorView.getChildAt(i)).getChildAt(1)).getText().toString();
            }
        }
        throw new AssertionError("no loading view");
    }

    /** Runs the main thread until the loading screen has written FLAG_LOAD_FINISH. */
    private static void awaitLoadFinish() throws InterruptedException {
        // Allows up to 500 rounds of idling the looper plus a 10 ms sleep, about five seconds,
        // because the result comes from work that idling the main looper alone does not finish.
        for (int i = 0; i < 500 && !flag(LoadResActivity.FLAG_LOAD_FINISH); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(flag(LoadResActivity.FLAG_LOAD_FINISH));
    }

    @Test
    public void grantedWithoutObbShowsSplashAndTipThenLetsTheAppGoOn() {
        LoadResActivity activity = Robolectric.buildActivity(LoadResActivity.class).setup().get();
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        assertNotNull(((ImageView) decorView.getChildAt(0)).getDrawable());
        assertEquals("Loading…", tip(activity));
        // The default here is true, so reading false proves the flag was actually written as
        // false.
        assertFalse(BtFileUtil.readBooleanConfigFromFile(app(), LoadResActivity.FLAG_EXITAPP, true));
        assertTrue(flag(LoadResActivity.FLAG_LOAD_FINISH));
    }

    @Test
    public void refusedPermissionMakesTheAppExit() {
        requestCameraInManifest();
        LoadResActivity activity = Robolectric.buildActivity(LoadResActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        // While the permission is pending, the loading screen has not released the app.
        assertFalse(flag(LoadResActivity.FLAG_LOAD_FINISH));

        // A denial writes the exit answer and then releases the main process with the finish flag.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(flag(LoadResActivity.FLAG_EXITAPP));
        assertTrue(flag(LoadResActivity.FLAG_LOAD_FINISH));
    }

    @Test
    public void permissionGrantedInSettingsIsTakenOnResume() {
        requestCameraInManifest();
        ActivityController<LoadResActivity> controller = Robolectric.buildActivity(LoadResActivity.class).setup();
        controller.pause();
        controller.resume();
        // A resume while the permission is still missing leaves the finish flag unwritten.
        assertFalse(flag(LoadResActivity.FLAG_LOAD_FINISH));

        // Once the permission is granted outside the activity, the next resume finds it and
        // completes without asking the app to exit.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        controller.pause();
        controller.resume();
        assertFalse(flag(LoadResActivity.FLAG_EXITAPP));
        assertTrue(flag(LoadResActivity.FLAG_LOAD_FINISH));
    }

    @Test
    public void presentObbIsValidatedAndTheResultStored() throws Exception {
        // The file size matches the expected size, so the activity goes on to check the file's
        // contents.
        setObbSize(64);
        obbFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(obbFile())) {
            out.write(new byte[64]);
        }
        LoadResActivity activity = Robolectric.buildActivity(LoadResActivity.class).setup().get();
        assertEquals("Checking game data…", tip(activity));

        awaitLoadFinish();
        // The result is stored under the OBB file's name, which is what the start gate reads on
        // the next launch.
        assertTrue(flag(obbFile().getName()));
        assertFalse(flag(LoadResActivity.FLAG_EXITAPP));
    }

    @Test
    public void missingObbPausesOnMobileDataThenTheDownloaderRefuses() {
        setObbSize(1024);
        LoadResActivity activity = Robolectric.buildActivity(LoadResActivity.class).setup().get();
        // Idling lets the download start. The activity then reports a pause waiting for Wi-Fi and
        // offers a dialog to use mobile data instead.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download paused: waiting for Wi-Fi", tip(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Use mobile data", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Accepting mobile data closes the dialog. The downloader then refuses because the copy is
        // not licensed, and the app is not released.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("Download failed: this copy is not licensed", tip(activity));
        assertFalse(flag(LoadResActivity.FLAG_LOAD_FINISH));
    }

    @Test
    public void corruptObbIsDeletedAndFetchedAgain() throws Exception {
        File obb = obbFile();
        obb.getParentFile().mkdirs();
        // Builds a real archive with one 256-byte entry. Setting the expected size to the file's
        // length lets the size check pass, so only content validation can reject the file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("data.bin"));
            zip.write(new byte[256]);
        }
        corruptByte(obb, 40);
        setObbSize(obb.length());

        LoadResActivity activity = Robolectric.buildActivity(LoadResActivity.class).setup().get();
        // Waits for the tip to change, because the rejection and the new download start come from
        // background work.
        for (int i = 0; i < 500 && !"Download paused: waiting for Wi-Fi".equals(tip(activity)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(obb.exists());
        // The default here is true, so a false reading proves a failed result was stored under the
        // file's name.
        assertFalse(BtFileUtil.readBooleanConfigFromFile(app(), obb.getName(), true));
        assertEquals("Download paused: waiting for Wi-Fi", tip(activity));
    }

    /**
     * XOR with 0xff inverts every bit of the byte, so the new value always differs from the old
     * one while the file length stays the same.
     */
    private static void corruptByte(File file, int position) throws IOException {
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "rw")) {
            raf.seek(position);
            int b = raf.read();
            raf.seek(position);
            raf.write(b ^ 0xff);
        }
    }
}
