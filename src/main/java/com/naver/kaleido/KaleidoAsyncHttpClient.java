/*
 * Opens websocket connections over the async HTTP client by adding upgrade headers, running the
 * request and settling a returned future with either the finished socket or an exception. The
 * callback fires only when this code completes the future, so a future that is cancelled or
 * already settled gets no callback.
 */
package com.naver.kaleido;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.WebSocketHandshakeException;
import com.koushikdutta.async.http.WebSocketImpl;
import com.koushikdutta.async.http.callback.HttpConnectCallback;

class KaleidoAsyncHttpClient extends AsyncHttpClient {
	private static AsyncHttpClient INSTANCE;

	public KaleidoAsyncHttpClient(AsyncServer server) {
		super(server);
	}

	/**
	 * Built on the first call with the default server; later calls return that same client.
	 */
	public static AsyncHttpClient getDefaultInstance() {
		if (INSTANCE == null)
			INSTANCE = new KaleidoAsyncHttpClient(AsyncServer.getDefault());
		return INSTANCE;
	}

	@Override
	public Future<com.koushikdutta.async.http.WebSocket> websocket(final AsyncHttpRequest req, String protocol,
			final WebSocketConnectCallback callback) {
		WebSocketImpl.addWebSocketUpgradeHeaders(req, protocol);

		final SimpleFuture<com.koushikdutta.async.http.WebSocket> ret = new SimpleFuture<com.koushikdutta.async.http.WebSocket>();
		// cancelling the returned future also cancels the connect request
		ret.setParent(execute(req, new HttpConnectCallback() {
			@Override
			public void onConnectCompleted(Exception ex, AsyncHttpResponse response) {
				if (ex != null) {
					// setComplete returns false once the future is already done or cancelled,
					// which stops the callback from firing twice.
					if (ret.setComplete(ex)) {
						if (callback != null)
							callback.onCompleted(ex, null);
					}
					return;
				}
				// Returns null when the response does not complete the upgrade; the response is then
				// closed and its exception goes to the callback too.
				com.koushikdutta.async.http.WebSocket webSocket = WebSocketImpl.finishHandshake(req.getHeaders(), response);
				if (webSocket == null) {
					ex = new WebSocketHandshakeException(
							"Unable to complete websocket handshake[" + response.code() + "]");
					response.close();
					if (!ret.setComplete(ex))
						return;
				} else if (!ret.setComplete(webSocket))
					return;
				// On success ex is still null, so the callback gets (null, socket); after a failed
				// handshake it gets (exception, null).
				if (callback != null)
					callback.onCompleted(ex, webSocket);
			}
		}));
		return ret;
	}
}
