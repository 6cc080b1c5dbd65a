/*
 * Shows asset images over the whole window, one every SHOW_TIME_MS, then removes itself and calls
 * the listener. showSplashView builds the view with the names from AssetsUtil, adds it to the
 * decor view and posts the first showNext. Each showNext frees the current bitmap, shows the next
 * image and reposts itself until the names run out. Every step runs on the main looper, so index
 * needs no locking.
 */
package com.garvobex.seasdk.btcore.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvobex.seasdk.btcore.common.util.AssetsUtil;

import java.util.List;

/**
 * Shows the splash images of assets/garvobex/ over the whole window, one after another, then
 * removes itself and tells the listener on the main thread.
 */
public class SplashView extends ImageView {
    /**
     * Each image stays 2000 ms, so with three names the listener is called about 6 s after the
     * first image.
     */
    private static final long SHOW_TIME_MS = 2000;
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final List<String> splashNames;
    private final SplashFinishListener listener;
    private int index;

    public interface SplashFinishListener {
        void onFinish();
    }

    private SplashView(Activity activity, List<String> splashNames, SplashFinishListener listener) {
        super(activity);
        this.splashNames = splashNames;
        this.listener = listener;
        this.setScaleType(ScaleType.CENTER_CROP);
    }

    public static void showSplashView(Activity activity, SplashFinishListener listener) {
        final SplashView splashView = new SplashView(activity, AssetsUtil.getInstance().getSplashFile(activity), listener);
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                splashView.showNext();
            }
        });
    }

    private void showNext() {
        // Runs before every image and before removal, so the last image is freed as well.
        AssetsUtil.getInstance().recycleBitmap(this);
        // With an empty name list, the view is removed and the listener is called on the first
        // pass.
        if (this.index < this.splashNames.size()) {
            // index is read and then advanced, so the names are shown in list order.
            this.setImageBitmap(AssetsUtil.getInstance().getBitmapByName(this.getContext(), "garvobex/" + this.splashNames.get(this.index++)));
            MAIN_HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SplashView.this.showNext();
                }
            }, SHOW_TIME_MS);
        } else {
            ((ViewGroup) this.getParent()).removeView(this);
            this.listener.onFinish();
        }
    }
}
