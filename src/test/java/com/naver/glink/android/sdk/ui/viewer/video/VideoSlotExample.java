/*
 * Runs one video slot end to end under Robolectric. It starts a VideoApiServer that knows a single
 * video, puts the server's base URL into a system property, and binds a VideoViewController to an
 * inflated slot. It then pumps the main looper until the thumbnail shows or the loop runs out, and
 * prints the server's request log.
 */
package com.naver.glink.android.sdk.ui.viewer.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.naver.glink.android.sdk.R;
import com.naver.glink.server.VideoApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

/**
 * The README's example: the host's part for one video slot, against the local video API server.
 * Not part of the test suite; run it with mvn -q test -Dtest=VideoSlotExample.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSlotExample {
    @Test
    public void run() throws Exception {
        VideoApiServer server = new VideoApiServer(Collections.singletonMap("v1", "file:///sdcard/Movies/v1.mp4"));
        // The property is set before the controller exists, so every request bind starts goes to
        // this server.
        System.setProperty("glink.api.url", server.start(0));
        Activity activity = Robolectric.setupActivity(Activity.class);

        View slot = LayoutInflater.from(activity).inflate(R.layout.glink_video_slot, null);
        activity.setContentView(slot);
        VideoViewController controller = new VideoViewController(slot, false);
        controller.bind(activity, "v1", server.url() + "/thumbnails/v1.png");

        // At most 500 rounds of 20 ms, about ten seconds in all. Each round both advances the
        // Robolectric main looper and sleeps in real time, so work on other threads can finish.
        for (int i = 0; i < 500 && controller.videoView.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        System.out.println("server saw " + server.requests + "; thumbnail shown: "
                + (controller.videoView.getVisibility() == View.VISIBLE));
        server.stop();
    }
}
