package com.naver.glink.android.sdk.ui.main;

import com.naver.glink.android.sdk.ui.widget.video.PlugVideoView;

public class FullScreenVideoHelper {
    /**
     * The video view leaves its slot for a full-screen window; setFullscreen(false), the back key
     * or its exit button put it back.
     */
    public static void show(PlugVideoView videoView) {
        videoView.setFullscreen(true);
    }
}
