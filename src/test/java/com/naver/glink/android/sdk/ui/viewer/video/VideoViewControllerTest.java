/*
 * Tests VideoViewController against a local VideoApiServer under Robolectric. It covers thumbnail
 * loading, tap-to-play through the network check and the data alert, full screen, player errors,
 * pausing and stale answers. setUp builds a fresh slot and controller for each test. Asynchronous
 * work is awaited by pumping the main looper with waitUntil or idle. The serverHeld latch lets a
 * test freeze the server mid-request to force an ordering. The server's request list records paths
 * in arrival order, and the assertions use it to prove what was or was not fetched.
 */
package com.naver.glink.android.sdk.ui.viewer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.requests.VideoRequests;
import com.naver.glink.server.VideoApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class VideoViewControllerTest {
    /** While held, the server answers nothing: its one thread waits here. */
    private volatile CountDownLatch serverHeld = new CountDownLatch(0);
    /**
     * Each containsKey call first waits on whatever latch serverHeld holds at that moment. A test
     * that stores a new latch of 1 freezes the server, and countDown releases it.
     */
    private final Map<String, String> videos = new HashMap<String, String>() {
        @Override
        public boolean containsKey(Object videoId) {
            try {
                serverHeld.await();
            } catch (InterruptedException e) {
                // containsKey cannot throw checked exceptions, so an interruption is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            return super.containsKey(videoId);
        }
    };
    /**
     * The server is built over this same map, so the entries put in setUp are the videos it
     * serves.
     */
    private final VideoApiServer server = new VideoApiServer(videos);
    /**
     * The "ready" video's play URL points back into this server; it is set in setUp once the
     * server's URL is known.
     */
    private String playUrl;

    private Activity activity;
    private ViewGroup slot;
    private VideoViewController controller;

    @Before
    public void setUp() throws Exception {
        // The base URL goes into the system property before any controller is built.
        System.setProperty("glink.api.url", server.start(0));
        playUrl = server.url() + "/media/ready.mp4";
        // "ready" has a play URL.
        videos.put("ready", playUrl);
        // "encoding" maps to an empty URL, which drives the encoding notice in
        // unfinishedEncodingShowsTheNotice.
        videos.put("encoding", "");

        activity = Robolectric.setupActivity(Activity.class);
        slot = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.glink_video_slot, null);
        activity.setContentView(slot);
        // With false the full-screen button can show;
        // controlsToggleOnlyOncePreparedAndNeverShowAHiddenFullButton builds one with true and the
        // button stays hidden.
        controller = new VideoViewController(slot, false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bindResetsOverlaysAndLoadsTheThumbnailOnce() throws Exception {
        // The overlays start in the wrong states so the test can show that bind resets them.
        view(R.id.video_error_view).setVisibility(View.VISIBLE);
        view(R.id.video_encoding_layout).setVisibility(View.VISIBLE);
        view(R.id.video_thumb).setVisibility(View.GONE);

        // the first thumbnail fetch stays in flight while the same thumbnail is bound again
        serverHeld = new CountDownLatch(1);
        controller.bind(activity, "ready", thumb("ready"));
        // One recorded request means the first fetch has reached the server and is blocked there.
        waitUntil(() -> server.requests.size() == 1);
        // A second bind with the same URL while the first load is pending must not send another
        // request, as the single-entry list at the end confirms.
        controller.bind(activity, "ready", thumb("ready"));
        idle();
        serverHeld.countDown();
        waitUntil(() -> controller.videoView.getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, view(R.id.video_error_view).getVisibility());
        assertEquals(View.GONE, view(R.id.video_encoding_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.video_thumb).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.video_thumb_play).getVisibility());
        assertEquals(Arrays.asList("/thumbnails/ready.png"), server.requests);
        // The image-URL tag is null once the load has finished.
        assertNull(view(R.id.video_thumb).getTag(R.id.glide_image_url_tag));
    }

    @Test
    public void thumbTapOnMobileDataAsksFirstThenPlays() throws Exception {
        // Robolectric's default active network is not Wi-Fi, so the tap shows the mobile-data
        // alert instead of playing.
        controller.bind(activity, "ready", thumb("ready"));
        view(R.id.video_thumb).performClick();
        assertEquals(View.VISIBLE, view(R.id.video_data_alert_layout).getVisibility());

        view(R.id.btn_confirm).performClick();
        assertEquals(View.GONE, view(R.id.video_data_alert_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.video_thumb).getVisibility());
        // Confirming starts playback, which takes two requests: play-info, then the video itself.
        waitUntil(() -> server.requests.contains("/videos/ready"));

        assertEquals(playUrl, player().getVideoURIString());
        // play-info must be answered before the video is requested.
        assertTrue(server.requests.indexOf("/videos/ready/play-info") < server.requests.indexOf("/videos/ready"));
        // The shadow player never prepares by itself, so the test fires onPrepared to mark the
        // media as ready.
        player().getOnPreparedListener().onPrepared(null);
        assertTrue(controller.videoView.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.video_full_button).getVisibility());
    }

    @Test
    public void cancelHidesTheDataAlertAndRequestsNothing() throws Exception {
        controller.bind(activity, "ready", thumb("ready"));
        view(R.id.video_thumb).performClick();
        view(R.id.cancel).performClick();
        idle();

        assertEquals(View.GONE, view(R.id.video_data_alert_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.video_thumb).getVisibility());
        // Cancel leaves the thumbnail up and sends no play-info request.
        assertFalse(server.requests.contains("/videos/ready/play-info"));
    }

    @Test
    public void thumbTapOnWifiPlaysAtOnce() throws Exception {
        // Makes the active network a connected Wi-Fi network, so no data alert is needed.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        controller.bind(activity, "ready", thumb("ready"));
        view(R.id.video_thumb).performClick();
        assertEquals(View.GONE, view(R.id.video_data_alert_layout).getVisibility());
        waitUntil(() -> playUrl.equals(player().getVideoURIString()));
    }

    @Test
    public void thumbTapWithoutNetworkShowsTheAlertDialogOnly() throws Exception {
        // A null active network means no connection at all.
        setNetwork(null);
        controller.bind(activity, "ready", thumb("ready"));
        view(R.id.video_thumb).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.internet_not_connected_error), shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, view(R.id.video_thumb).getVisibility());
        assertEquals(View.GONE, view(R.id.video_data_alert_layout).getVisibility());
    }

    @Test
    public void unfinishedEncodingShowsTheNotice() throws Exception {
        controller.bind(activity, "encoding", thumb("encoding"));
        // notifyListener(false) starts the same play-info request that a tap would.
        controller.notifyListener(false);
        waitUntil(() -> view(R.id.video_encoding_layout).getVisibility() == View.VISIBLE);

        // No URL reaches the player, and the video itself is never requested.
        assertNull(player().getVideoURIString());
        assertFalse(server.requests.contains("/videos/encoding"));
    }

    @Test
    public void playerErrorLeavesFullScreenAndShowsTheErrorInline() throws Exception {
        controller.bind(activity, "ready", thumb("ready"));
        player().getOnPreparedListener().onPrepared(null);
        view(R.id.video_full_button).performClick();
        Dialog fullscreen = ShadowDialog.getLatestDialog();
        assertTrue(fullscreen.isShowing());
        // Full screen moves the video view out of the slot and into the dialog.
        assertNotSame(slot, controller.videoView.getParent());

        // The listener returns false, which under Android's MediaPlayer contract means the
        // completion listener is also called.
        assertFalse(player().getOnErrorListener().onError(null, 1, 0));
        // The error path puts the view back in the slot and closes the dialog before it shows the
        // inline error.
        assertSame(slot, controller.videoView.getParent());
        assertFalse(fullscreen.isShowing());
        assertEquals(View.VISIBLE, controller.errorView.getVisibility());
        TextView message = (TextView) controller.errorView.findViewById(R.id.message);
        assertEquals(activity.getString(R.string.unable_load_videos), message.getText().toString());
    }

    @Test
    public void pauseIfPlayingPausesOnlyAPlayingVideo() throws Exception {
        controller.bind(activity, "ready", thumb("ready"));
        controller.pauseIfPlaying();
        // Nothing has started before onPrepared, so pausing leaves the state at STOP.
        assertEquals(ShadowVideoView.STOP, player().getCurrentVideoState());

        player().getOnPreparedListener().onPrepared(null);
        // Preparing alone does not start playback.
        assertEquals(ShadowVideoView.STOP, player().getCurrentVideoState());
        videoView().start();
        controller.pauseIfPlaying();
        assertEquals(ShadowVideoView.PAUSE, player().getCurrentVideoState());
    }

    @Test
    public void fullScreenReturnsToItsPlaceInTheSlot() throws Exception {
        controller.bind(activity, "ready", thumb("ready"));
        // The child index is recorded so the test can check that the view returns to the same
        // position.
        int index = slot.indexOfChild(controller.videoView);
        player().getOnPreparedListener().onPrepared(null);
        View full = view(R.id.video_full_button);

        full.performClick();
        // Dismissing the dialog directly, not through the button, must also return the view.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertEquals(index, slot.indexOfChild(controller.videoView));

        // Two taps enter full screen and leave it again.
        full.performClick();
        full.performClick();
        assertEquals(index, slot.indexOfChild(controller.videoView));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void controlsToggleOnlyOncePreparedAndNeverShowAHiddenFullButton() throws Exception {
        controller.bind(activity, "ready", thumb("ready"));
        View full = view(R.id.video_full_button);
        controller.videoView.performClick();
        // Before onPrepared, a tap on the video shows no controls.
        assertEquals(View.GONE, full.getVisibility());

        player().getOnPreparedListener().onPrepared(null);
        assertEquals(View.VISIBLE, full.getVisibility());
        controller.videoView.performClick();
        assertEquals(View.GONE, full.getVisibility());
        controller.videoView.performClick();
        assertEquals(View.VISIBLE, full.getVisibility());

        // A second controller on the same slot, built with true, keeps the full button hidden even
        // after onPrepared.
        VideoViewController hidden = new VideoViewController(slot, true);
        hidden.bind(activity, "ready", thumb("ready"));
        player().getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, full.getVisibility());
    }

    @Test
    public void failedThumbnailClearsTheTagSoTheNextBindLoadsAgain() throws Exception {
        // The server does not know "missing", so the thumbnail load fails.
        controller.bind(activity, "ready", thumb("missing"));
        waitUntil(() -> view(R.id.video_thumb).getTag(R.id.glide_image_url_tag) == null);
        controller.bind(activity, "ready", thumb("missing"));
        // A second request shows that the second bind fetched again instead of skipping the same
        // URL.
        waitUntil(() -> server.requests.size() == 2);
        // After a failed thumbnail, the video view stays INVISIBLE.
        assertEquals(View.INVISIBLE, controller.videoView.getVisibility());
    }

    @Test
    public void failedPlayInfoRequestShowsNothing() throws Exception {
        // "unknown" is not in the server's table, so its play-info request fails.
        controller.bind(activity, "unknown", thumb("unknown"));
        controller.notifyListener(false);
        waitUntil(() -> server.requests.contains("/videos/unknown/play-info"));
        // Ten extra rounds give a late answer time to arrive before the test checks that nothing
        // changed.
        for (int i = 0; i < 10; i++) {
            idle();
        }
        assertNull(player().getVideoURIString());
        assertEquals(View.GONE, view(R.id.video_encoding_layout).getVisibility());
    }

    @Test
    public void aPlayUrlArrivingAfterTheViewsAreBoundAgainIsDropped() throws Exception {
        controller.bind(activity, "ready", thumb("ready"));
        waitUntil(() -> controller.videoView.getVisibility() == View.VISIBLE);
        // Holds the server so the play-info answer for "ready" stays pending.
        serverHeld = new CountDownLatch(1);
        controller.notifyListener(false);
        waitUntil(() -> server.requests.contains("/videos/ready/play-info"));
        // Rebinds to another video while that answer is still in flight.
        controller.bind(activity, "encoding", thumb("encoding"));
        serverHeld.countDown();
        // The server handles one request at a time, so seeing the new thumbnail request means the
        // held play-info answer has already gone out.
        waitUntil(() -> server.requests.contains("/thumbnails/encoding.png"));
        for (int i = 0; i < 10; i++) {
            idle();
        }
        // The stale play URL was dropped: nothing was set on the player, and the "ready" video was
        // never requested.
        assertNull(player().getVideoURIString());
        assertFalse(server.requests.contains("/videos/ready"));
    }

    @Test
    public void requestAnswersOnTheMainLooper() throws Exception {
        List<Object> answers = new ArrayList<>();
        // Calls the request API directly to check which looper its callback runs on.
        VideoRequests.getVideoPlayInfo("ready").execute(activity, response -> {
            answers.add(Looper.myLooper());
            answers.add(response);
        });
        waitUntil(() -> answers.size() == 2);
        assertSame(Looper.getMainLooper(), answers.get(0));
        assertEquals(playUrl, ((Responses.VideoPlayInfo) answers.get(1)).playUrl);
    }

    @Test
    public void bindWithoutContextWiresNothing() {
        // With a null context, bind wires no click listener and sets no listener object.
        controller.bind(null, "ready", thumb("ready"));
        assertFalse(view(R.id.video_thumb).hasOnClickListeners());
        assertNull(controller.getListener());
    }

    private View view(int id) {
        return slot.findViewById(id);
    }

    private String thumb(String videoId) {
        return server.url() + "/thumbnails/" + videoId + ".png";
    }

    private VideoView videoView() {
        // controller.videoView is a container, and the platform VideoView is its first child.
        return (VideoView) controller.videoView.getChildAt(0);
    }

    private ShadowVideoView player() {
        return shadowOf(videoView());
    }

    private void setNetwork(NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    private static void idle() throws InterruptedException {
        // Each round advances main-looper time by 20 ms and also sleeps 20 ms of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }

    /** Runs the main looper until the condition holds; the server and Glide work on other threads. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 500 rounds of idle give roughly ten seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }
}
