/*
 * Runs RTMPPublisher against loopback sockets under Robolectric and checks which events reach a
 * Recorder registered with RTMPListener, and on which looper. One test publishes to a listening
 * socket and reads the bandwidth estimate before and after EmptyBuffer. One starts against a
 * non-RTMP URL and a closed port. One raises RTMPListener's static callbacks from another thread.
 * Events appear only after the main looper is idled, so each test idles it before asserting.
 */
package com.naver.vapp.broadcast.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every test that reaches librtmp-publisher-lib stays in this class: the JVM binds a native library
 * to one class loader, that is to one Robolectric sandbox configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class RTMPPublisherTest {

	/** Keeps each event, marked when it did not arrive on the main looper. */
	static class Recorder implements RTMPListener.RTMPEventListener
	{
		final List<String> events = new ArrayList<>();

		void add(String event)
		{
			// Tags any event received away from the main looper, so an assertion that lists plain
			// names fails when a callback skips the looper.
			events.add(Looper.myLooper() == Looper.getMainLooper() ? event : event + " off the main looper");
		}

		@Override public void onInfo(int info, int msg) { add("info " + info); }
		@Override public void onError(int error) { add("error " + error); }
		@Override public void onStart() { add("start"); }
		@Override public void onStop() { add("stop"); }
	}

	/**
	 * JUnit builds a new test instance for each method, so each test starts with an empty
	 * Recorder.
	 */
	private final Recorder recorder = new Recorder();

	@Test
	public void publishesToALocalSocket() throws Exception
	{
		// The socket already listens before Start, so the publisher's connect completes from the
		// backlog even though accept runs only after Stop.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			RTMPListener.registerListener(recorder);
			RTMPPublisher publisher = new RTMPPublisher();
			RTMPPublisher.RTMPOptions options = new RTMPPublisher.RTMPOptions();
			// 500000 / 1000 gives the 500 kbps expected once EmptyBuffer has cleared the queue.
			options.v_bitrate = 500000;
			publisher.Start(options, "rtmp://127.0.0.1:" + server.getLocalPort() + "/live", "s1", null, null, null);
			// The audio and video sizes, 1000 and 9000, add up to 10000 bytes. With the fourth
			// arguments 0 and 1000 spanning 1000 ms, 10000 × 8 / 1000 = 80 kbps.
			publisher.PushBuffer(RTMPPublisher.PKT_TYPE_AUDIO, ByteBuffer.allocateDirect(1000), 1000, 0, false);
			publisher.PushBuffer(RTMPPublisher.PKT_TYPE_VIDEO, ByteBuffer.allocateDirect(9000), 9000, 1000, true);
			int kbps = publisher.GetEstimatedBandwidthKbps();
			publisher.EmptyBuffer();
			int emptiedKbps = publisher.GetEstimatedBandwidthKbps();
			publisher.Stop();
			// Delivers the events; Destroy runs after onStop and would throw here if it failed.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("events " + recorder.events + ", bandwidth " + kbps + " kbps");

			// The one-second timeout makes accept throw SocketTimeoutException, failing the test,
			// if the publisher never opened a connection.
			server.setSoTimeout(1000);
			server.accept().close();
			assertEquals(List.of("info 0", "info 1", "start", "stop"), recorder.events);
			assertEquals(80, kbps); // 10000 bytes over 1000 ms
			assertEquals(500, emptiedKbps); // nothing queued: the configured video bitrate
		}
	}

	@Test
	public void failsToConnectToANonRtmpUrlOrAClosedPort() throws Exception
	{
		// The port is bound and then released, so it is free with nothing listening, and the
		// second Start gets a refused connection.
		int closedPort;
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = closed.getLocalPort();
		}
		RTMPListener.registerListener(recorder);
		RTMPPublisher.RTMPOptions options = new RTMPPublisher.RTMPOptions();
		new RTMPPublisher().Start(options, "http://127.0.0.1/live", "s1", null, null, null);
		new RTMPPublisher().Start(options, "rtmp://127.0.0.1:" + closedPort + "/live", "s1", null, null, null);
		shadowOf(Looper.getMainLooper()).idle();

		// Each failed Start gives one info event and then an error, never start or stop, in the
		// order the two starts were made.
		assertEquals(List.of("info 0", "error 0", "info 0", "error 0"), recorder.events);
	}

	@Test
	public void deliversOnTheMainLooperToTheListenerRegisteredThen() throws Exception
	{
		Recorder replaced = new Recorder();
		RTMPListener.registerListener(replaced);
		// Raises the static callbacks from a thread that is not the main one, as the native side
		// would.
		Thread nativeThread = new Thread(() -> {
			RTMPListener.onInfo(1, RTMPListener.RTMP_INFO_CONNECTING, 0);
			RTMPListener.onStart(1);
		});
		nativeThread.start();
		nativeThread.join();
		// Registering recorder after the callbacks but before idling shows that delivery goes to
		// whichever listener is registered when the posted events run, so replaced receives
		// nothing.
		RTMPListener.registerListener(recorder);
		// Nothing has arrived before the idle, so the callbacks only post to the main looper.
		assertTrue(recorder.events.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();

		// With no listener registered, this error is dropped without throwing, and recorder keeps
		// only the two earlier events.
		RTMPListener.registerListener(null);
		RTMPListener.onError(1, RTMPListener.RTMP_ERROR_DISCONNECTED);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("info 0", "start"), recorder.events);
		assertTrue(replaced.events.isEmpty());
	}
}
