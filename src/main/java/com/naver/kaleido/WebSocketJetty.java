/*
 * Jetty-based WebSocket transport. The first constructor creates and starts a static
 * WebSocketClient, which later instances reuse. getConnectFuture connects an inner JettySocket,
 * and that socket receives the events: it stores the session on connect, forwards binary messages
 * to the listener, and drops the session on error or close. An upgrade failure's HTTP status is
 * passed to the shared authentication-failure handling.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.concurrent.Future;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.UpgradeException;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

class WebSocketJetty extends WebSocket {

    private Session session;
    /**
     * Shared by all instances of this class.
     */
    private static WebSocketClient webSocketClient;

    public WebSocketJetty(PrivAuthentication ai) {
        super(ai);

        if (webSocketClient == null) {
            webSocketClient = new WebSocketClient(new SslContextFactory());
        }

        // A start failure is only printed, and the client is kept as it is.
        if (!webSocketClient.isStarted()) {
            try {
                webSocketClient.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    Future<Session> getConnectFuture() throws IOException {
        ClientUpgradeRequest request = new ClientUpgradeRequest();
        // Unlike the Android transport, the push URL keeps its ws/wss scheme here.
        String url = MessageFormat.format(Config.Kaleido.getPushURL(), Config.getProtocolVersion(), authentication.getWorkspaceKey());
        request.setHeaders(getHeaders());

        authentication.setAuthInfoToHeaders(request);

        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return webSocketClient.connect(new JettySocket(), uri, request);
    }

    public void send(byte[] data) {
        // Data is dropped when no session exists, for example before onConnect or after an error
        // or close.
        if (session == null) {
            return;
        }
        session.getRemote().sendBytesByFuture(ByteBuffer.wrap(data));
    }

    public void close() {
        // With a session, the connected flag is cleared by onClose once the close completes;
        // without one, it is cleared at once.
        if (session != null) {
            session.close();
        } else {
            setConnected(false);
        }
    }

    /**
     * Nothing to store here, because the session arrives through JettySocket.onConnect.
     */
    @Override
    void processConnectResult(Object result) {
    }


    /**
     * Text messages are capped at 64 * 1024 = 65536.
     */
    @org.eclipse.jetty.websocket.api.annotations.WebSocket(maxTextMessageSize = 64 * 1024)
    public class JettySocket {

        @OnWebSocketConnect
        public void onConnect(Session session) {
            log.info("||| Connection has been established : {}", session.getRemoteAddress());
            // Replaces any earlier session and applies the push service's idle timeout to it.
            WebSocketJetty.this.session = session;
            WebSocketJetty.this.session.setIdleTimeout(getIdleTimeout());
        }

        @OnWebSocketMessage
        public void onMessage(byte[] data, int offset, int len) {
            listener.receive(data);
        }

        @OnWebSocketError
        public void onError(Throwable t) {
            log.info("onError: {}", t.toString());
            // After an error, send does nothing, but this handler leaves the connected flag
            // unchanged.
            session = null;

            // Only upgrade failures carry an HTTP status code that can be mapped.
            if (t instanceof UpgradeException) {
                int statusCode = ((UpgradeException)t).getResponseStatusCode();
                handleAuthenticationFailure(statusCode);
            }
        }

        @OnWebSocketClose
        public void onClose(int statusCode, String reason) {
            log.info("|||Connection closed: {} - {}", statusCode, reason);
            // Clearing both the session and the connected flag makes send a no-op until a new
            // onConnect.
            session = null;
            setConnected(false);
        }
    }
}
