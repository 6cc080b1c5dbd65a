/*
 * Loads the splash images packed in the APK's assets. getSplashFile lists names in the splash
 * directory, getBitmapByName decodes one asset, and recycleBitmap frees the bitmap an ImageView
 * shows. The singleton keeps no state. getBitmapByName opens its path from the assets root, so a
 * caller joins the directory and a listed name, as in garvobex/a.png.
 */
package com.garvobex.seasdk.btcore.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The splash images, shipped in assets under "garvobex/".
 */
public class AssetsUtil {
    private static final String SPLASH_DIR = "garvobex";
    private static AssetsUtil instance;

    public static synchronized AssetsUtil getInstance() {
        if (instance == null) {
            instance = new AssetsUtil();
        }
        return instance;
    }

    /**
     * File names (not paths) under assets/garvobex/, sorted; empty when there are none.
     */
    public List<String> getSplashFile(Context context) {
        List<String> names = new ArrayList<>();
        try {
            String[] files = context.getAssets().list(SPLASH_DIR);
            if (files != null) {
                names.addAll(Arrays.asList(files));
            }
        } catch (IOException e) {
            Log.e("BtsdkLog", "list splash failed: " + e.getMessage());
        }
        // The order is by string, so splash_10.png comes before splash_2.png. Names need
        // equal-width numbers to show in number order.
        Collections.sort(names);
        return names;
    }

    /**
     * Null when the asset cannot be read or decoded.
     */
    public Bitmap getBitmapByName(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            // decodeStream returns null without an exception when the bytes are not an image. The
            // stream is closed by the try block either way.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e("BtsdkLog", "read bitmap failed: " + assetPath);
            return null;
        }
    }

    public void recycleBitmap(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        // The view lets go of the drawable before the bitmap is recycled, so it cannot draw a
        // recycled bitmap.
        imageView.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // This skips a missing or already recycled bitmap, so calling this twice on the same
            // view does nothing the second time.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
