/*
 * Android WebSocket transport built on the koushikdutta async library. getConnectFuture builds the
 * upgrade GET and registers this object as the connect callback. processConnectResult stores the
 * socket and registers this object for data, close and end events, so incoming bytes reach the
 * listener and a disconnect clears the connected flag. A failed handshake is searched for a
 * bracketed status code, which goes to the shared authentication-failure handling.
 */
package com.naver.kaleido;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpRequest;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

class WebSocketAndroid extends WebSocket
        implements DataCallback, CompletedCallback, AsyncHttpClient.WebSocketConnectCallback {

    /**
     * Set by processConnectResult; send assumes it has already been assigned.
     */
    private com.koushikdutta.async.http.WebSocket socket = null;

    /**
     * Computed once when the class loads and reused by every connect attempt of every instance.
     */
    private static TrustManager[] managers = defaultTrustManagers();

    // Platform trust managers; null lets the SSL context fall back to its defaults
    private static TrustManager[] defaultTrustManagers() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }


    public WebSocketAndroid(PrivAuthentication ai) {
        super(ai);
        // This is a static library flag, so setting it affects every user of the library in the
        // process.
        Util.SUPRESS_DEBUG_EXCEPTIONS = true;
    }

    @Override
    Future<com.koushikdutta.async.http.WebSocket> getConnectFuture() {
        // The ws/wss scheme is rewritten to http/https because the upgrade is issued as an HTTP
        // GET. The template gets the protocol version as {0} and the workspace key as {1}.
        String url = MessageFormat.format(Config.Kaleido.getPushURL().replace("ws://", "http://")
                                                                     .replace("wss://", "https://"),
                                          Config.getProtocolVersion(), authentication.getWorkspaceKey());
        AsyncHttpRequest request = new AsyncHttpGet(url);
        // The idle timeout also serves as the request timeout.
        request.setTimeout(getIdleTimeout());

        // Set HTTP header fields
        Map<String, String> headers = authentication.getHeaders();
        // Authentication headers are added first, followed by the client identity headers.
        for (String key : headers.keySet()) {
            request.addHeader(key, headers.get(key));
        }
        request.addHeader("X-KALEIDO-auth-type", authentication.getType().name());
        request.addHeader("X-KALEIDO-cuid", cid.getCuid().toString());
        request.addHeader("X-KALEIDO-client-num", Integer.toString(cid.getNum()));
        request.addHeader("X-KALEIDO-client-owner", cid.getOwner().toString());
        request.addHeader("X-KALEIDO-apigw-partner", Config.Kaleido.getApiGwConsumerId());

        AsyncHttpClient asyncHttpClient = KaleidoAsyncHttpClient.getDefaultInstance();
        SSLContext sslContext = null;
        // SSL setup repeats on every connect attempt. If it fails, the exception is printed and
        // the connection still proceeds with the middleware settings already in place.
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, managers, new SecureRandom());
            asyncHttpClient.getSSLSocketMiddleware().setTrustManagers(managers);
            asyncHttpClient.getSSLSocketMiddleware().setSSLContext(sslContext);
            asyncHttpClient.getSSLSocketMiddleware().setHostnameVerifier(new BrowserCompatHostnameVerifier());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }


        // Because this object is the callback, onCompleted(Exception, WebSocket) receives the
        // handshake outcome.
        return asyncHttpClient.websocket(request, null, this);
    }

    @Override
    void processConnectResult(Object result) {
        // The result must be the library's WebSocket. Data then goes to onDataAvailable, and both
        // close and end go to onCompleted(Exception).
        socket = (com.koushikdutta.async.http.WebSocket)result;
        log.info("AndroidSocket: {} {} {} {}", socket.toString(), socket.isOpen(), socket.isPaused(), socket.isBuffering());

        socket.setDataCallback(this);
        socket.setClosedCallback(this);
        socket.setEndCallback(this);
    }

    @Override
    protected void onConnectException(Exception e) {
        super.onConnectException(e);

        // Only an ExecutionException whose message holds the handshake text is treated as an
        // authentication failure; other exceptions get only the superclass handling.
        if (e instanceof ExecutionException) {
            if (e.getMessage().contains("Unable to complete websocket handshake")) {
                handleAuthenticationFailure(e.getMessage());
            }
        }
    }

    private void handleAuthenticationFailure(String message) {
        // Takes the first bracketed number, so a message containing "[401]" yields 401. Empty
        // brackets "[]" still match, but parseInt then fails and the failure is logged below.
        Pattern pattern = Pattern.compile("\\[([0-9]*)\\]");
        Matcher m  = pattern.matcher(message);
        if (!m.find()) {
            log.error("Authentication failed but unable to parse status code");
            return;
        }

        int statusCode;
        try {
            statusCode = Integer.parseInt(m.group(1));
        } catch (Exception e) {
            log.error("Failed to parse authentication handshake failure code. " + e );
            return;
        }
        super.handleAuthenticationFailure(statusCode);
    }

    public void close() {
        if (socket != null) {
            // The client number is logged in hex, for example 255 appears as "ff".
            log.info("|S#{}|| close WebSocketAndroid", Integer.toHexString(cid.getNum()));
            socket.close();
        }
        // Mark as disconnected right away
        setConnected(false);
    }

    public void send(byte[] data) {
        socket.send(data);
    }

    @Override
    public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
        // Each received chunk is passed to the listener as one byte array.
        listener.receive(bb.getAllByteArray());
    }

    /**
     * This only logs; it does not set the connected flag, unlike setConnected(false).
     */
    private void setConnected() {
        log.info("|S#{}|| WebSocket connection has succeeded", Integer.toHexString(cid.getNum()));
    }

    @Override
    public void onCompleted(Exception e) {
        log.info("|S#{}|| WebSocket is disconnected", Integer.toHexString(cid.getNum()));
        setConnected(false);
        if (e != null) {
            log.error(e.getMessage());
        }
    }

    @Override
    public void onCompleted(Exception e, com.koushikdutta.async.http.WebSocket result) {
        // A failed connect clears the connected flag; a successful one only logs.
        if (e != null) {
            log.error("|S#{}|| WebSocket connection has failed. {}", Integer.toHexString(cid.getNum()), e.toString());
            setConnected(false);
        } else {
            setConnected();
        }
    }
}
