/*
 * Java side of the native rtmp-publisher-lib: options and stream parameters go into Start, media
 * data goes through PushBuffer, and Stop ends publishing. A failed library load is only printed,
 * so the first native call then throws UnsatisfiedLinkError.
 */
package com.naver.vapp.broadcast.publisher;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

@Keep
public class RTMPPublisher {

	/**
	 * PushBuffer type values; 0x8 and 0x9 are the RTMP message type ids for audio and video.
	 */
	public static final int PKT_TYPE_AUDIO = 0x8;
	public static final int PKT_TYPE_VIDEO = 0x9;

	public static final int RETRY_INTERVAL_MS = 3000;
	public static final int RETRY_TIMEOUT_MS = 60000;
	
	public static final int DEFAULT_SEND_TIMEOUT_SEC = 5;
	public static final int DEFAULT_RECV_TIMEOUT_SEC = 5;	

	static {
		try {
			System.loadLibrary("rtmp-publisher-lib");
		} catch (UnsatisfiedLinkError e) {
			System.out.println("JNI Can't load libRTMPPublisher.so");
		}
	}

	@Keep
	public static class RTMPOptions {
		//reconnect
		public int p_retryTimeoutMS = RETRY_TIMEOUT_MS;
		public int p_retryIntervalMS = RETRY_INTERVAL_MS;

		// VIDEO
		public int v_width;
		public int v_height;
		public int v_bitrate;
		public int v_framerate;
		public int v_keyFrameInterval;

		// AUDIO
		public int a_sampleRate;
		public int a_sampleSize;
		public int a_channels;
		
		// TIMEOUT
		public int p_sendTimeoutMS = DEFAULT_SEND_TIMEOUT_SEC * 1000;
		public int p_recvTimeoutMS = DEFAULT_RECV_TIMEOUT_SEC * 1000;
		
	}

	public native void Start(RTMPOptions options, String url, String StreamName, String reconnectDomain, byte[] clientBW2, byte[] lastKnownBW);
        
	public native void Stop();
        
	public native void PushBuffer(int type, ByteBuffer buff, int buffSize, long timestamp, boolean typeVideoConfig);
    
    public native void EmptyBuffer();

    public native int GetEstimatedBandwidthKbps();
}
