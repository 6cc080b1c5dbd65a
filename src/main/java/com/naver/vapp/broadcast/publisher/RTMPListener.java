/*
 * Relays native RTMP publisher callbacks to one registered Java listener on the main thread. Each
 * static callback posts a Runnable to a main-looper Handler, and the listener is read only when
 * that Runnable runs, so events handled while none is registered are dropped. The request serial
 * is ignored except in onStop, which notifies the listener and then passes the serial to the
 * native Destroy.
 */
package com.naver.vapp.broadcast.publisher;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

@Keep
public class RTMPListener {

	// RTMP Info Msg
	public static final int RTMP_INFO_CONNECTING = 0;
	public static final int RTMP_INFO_CONNECTED = 1;
	public static final int RTMP_INFO_RECONNECTING = 2;
	public static final int RTMP_INFO_BUFFER_DURATION = 3;
	
	// RTMP Error Msg
	public static final int RTMP_ERROR_FAILED_CONNECT = 0;
	public static final int RTMP_ERROR_FAILED_SEND_PACKET = 1;
	public static final int RTMP_ERROR_DISCONNECTED = 2;
	
	private static String TAG = "RTMPListener";
	private static Handler gMainThreadHandler = new Handler(Looper.getMainLooper());
	private static RTMPEventListener mListener = null;

	public static native void Destroy(int reqSerial);

	public static void registerListener( RTMPEventListener listner )
	{
		// Replaces any earlier listener; one listener serves every request serial.
		mListener = listner;
	}	
	
	public static void onInfo(final int reqSerial, final int info, final int elapsed)
	{
		gMainThreadHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mListener != null)
				{
					// elapsed is delivered as the interface's msg argument.
					mListener.onInfo(info, elapsed);
				}
			}
		});
	}

	public static void onError(final int reqSerial, final int error)
	{
		gMainThreadHandler.post(new Runnable()
		{

			@Override
			public void run()
			{
				if (mListener != null)
				{
					mListener.onError(error);
				}
			}
		});
	}
	
	public static void onStart(final int reqSerial)
	{
		gMainThreadHandler.post(new Runnable()
		{

			@Override
			public void run()
			{
				if (mListener != null)
				{
					mListener.onStart();
				}
			}
		});
	}
	
	public static void onStop(final int reqSerial)
	{
		gMainThreadHandler.post(new Runnable()
		{

			@Override
			public void run()
			{
				if (mListener != null)
				{
					mListener.onStop();
				}

				// Destroy runs after the onStop notice on the main thread, whether or not a
				// listener is set.
				Destroy(reqSerial);
			}
		});
	}	

	public interface RTMPEventListener
	{
		void onInfo(int info, int msg);
		void onError(int error);
		void onStart();
		void onStop();
	}

}
