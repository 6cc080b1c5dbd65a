/*
 * Stand-in for the Kaleido sync server, which cannot be had here: the request gateway (HTTP POST
 * of the library's binary requests), the websocket push channel and the socket.io push channel,
 * all on 127.0.0.1. The state and the answers are in LocalSyncState. It refuses an access token
 * "invalid" with 401 and "forbidden" with 403, and a service id "invalid" with 499.
 */
package com.naver.kaleido;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonObject;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivProtocol.ClientActivate;
import com.naver.kaleido.PrivProtocol.ClientCreate;
import com.naver.kaleido.PrivProtocol.ClientPushPull;
import com.naver.kaleido.PrivProtocol.ClientUserQuery;
import com.naver.kaleido.PrivProtocol.Request;
import com.naver.kaleido.PrivProtocol.ServerPushOnly;
import com.naver.kaleido.PrivProtocol.SessionIOUrlReply;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LocalSyncServer {
    static final Logger log = LoggerFactory.getLogger(LocalSyncServer.class);
    static final String HOST = "127.0.0.1";
    private static final Pattern REQUEST_PATH = Pattern.compile("/[^/]+/([^/]+)/v\\d+/workspaces/(.+)/requests/(.+)");

    private final LocalSyncState state = new LocalSyncState();
    private final Server http = new Server(new InetSocketAddress(HOST, 0));
    private SocketIOServer socketIo;
    private int socketIoPort;
    private final Map<Integer, Session> webSockets = new ConcurrentHashMap<>();
    private final Map<Integer, SocketIOClient> socketIoClients = new ConcurrentHashMap<>();
    private final Map<String, Integer> socketIoTokens = new ConcurrentHashMap<>();

    /**
     * Starts the server and writes the config that points the library at it, to the file given
     * (target/kaleido-local.json by default); its URL is the value for -Dkaleido_conf.
     */
    public static void main(String[] args) throws Exception {
        LocalSyncServer server = new LocalSyncServer().start();
        String conf = server.writeConfig(new File(args.length > 0 ? args[0] : "target/kaleido-local.json"));
        System.out.println("Kaleido sync server on http://" + HOST + ":" + server.getPort() + " (socket.io on port "
                + server.socketIoPort + "); start the library with -Dkaleido_conf=" + conf);
        server.http.join();
    }

    public LocalSyncServer start() throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new RequestServlet()), "/*");
        context.addServlet(new ServletHolder(new PushServlet()), "/v1/workspaces/*");
        http.setHandler(context);
        http.start();

        // netty-socketio does not tell the port it bound, so a free one is taken first.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            socketIoPort = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(socketIoPort);
        // A socket.io handshake passes only with an auth token handed out by a session-IO URL
        // request. Tokens are never removed, so the same token also serves a reconnect.
        config.setAuthorizationListener(data -> socketIoTokens.containsKey(String.valueOf(data.getSingleUrlParam("auth"))));
        socketIo = new SocketIOServer(config);
        socketIo.addConnectListener(client -> {
            Integer num = socketIoTokens.get(client.getHandshakeData().getSingleUrlParam("auth"));
            socketIoClients.put(num, client);
            pushOnOpen(num);
        });
        socketIo.addDisconnectListener(client -> socketIoClients.values().remove(client));
        socketIo.start();
        return this;
    }

    public void stop() throws Exception {
        socketIo.stop();
        http.stop();
    }

    public int getPort() {
        return ((ServerConnector) http.getConnectors()[0]).getLocalPort();
    }

    /**
     * The library's config for this server: Environment "local" with EnvironmentInfo on
     * 127.0.0.1, short timeouts and retrial delays, and a pool large enough for several clients
     * connecting at once.
     */
    private String config() {
        JsonObject env = new JsonObject();
        env.addProperty("RequestHost", HOST);
        env.addProperty("RequestPort", getPort());
        env.addProperty("RequestAddressFormat", "/{0}/{1}/v{2}/workspaces/{3}/requests/{4}");
        env.addProperty("PushHost", HOST);
        env.addProperty("PushPort", getPort());
        env.addProperty("PushAddressFormat", "/v{0}/workspaces/{1}/connection");
        JsonObject kaleido = new JsonObject();
        kaleido.addProperty("Environment", "local");
        kaleido.add("EnvironmentInfo", env);
        kaleido.addProperty("Timeout", 3000);
        kaleido.addProperty("InitialRetrialDelay", 500);
        kaleido.addProperty("MaxRetrialDelay", 2000);
        kaleido.addProperty("MaxExecutors", 8);
        JsonObject conf = new JsonObject();
        conf.add("Kaleido", kaleido);
        return conf.toString();
    }

    public String writeConfig(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), config().getBytes(StandardCharsets.UTF_8));
        return file.getAbsoluteFile().toURI().toString();
    }

    /**
     * 0 when the authentication headers pass, else the status that refuses them.
     */
    static int refusal(String serviceId, String accessToken) {
        // The service id is checked before the token, so an "invalid" service id with an "invalid"
        // token gives the service-id code, not 401.
        if ("invalid".equals(serviceId)) {
            return PrivProtocol.HTTP_CODES.ERR_INVALID_SERVICE_ID_OR_KEY;
        }
        if ("invalid".equals(accessToken)) {
            return HttpServletResponse.SC_UNAUTHORIZED;
        }
        return "forbidden".equals(accessToken) ? HttpServletResponse.SC_FORBIDDEN : 0;
    }

    private void push(int client, List<OpQueuePack> packs) {
        ServerPushOnly notice = new ServerPushOnly(client, packs);
        Session session = webSockets.get(client);
        if (session != null) {
            session.getRemote().sendBytesByFuture(ByteBuffer.wrap(notice.toBytes()));
        }
        SocketIOClient socket = socketIoClients.get(client);
        if (socket != null) {
            // The event SessionIO listens to, with the whole message in base64.
            socket.sendEvent("push", Collections.singletonMap("DATA", notice.encodeBase64()));
        }
    }

    /**
     * Tells a client whose push channel has just opened the current checkpoint of each data type
     * it is attached to, so that it pulls what was stored while it was away. The notices go half a
     * second later: the Android websocket client sets its data callback only after the open has
     * completed, and drops a message that arrives before.
     */
    private void pushOnOpen(int client) {
        CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS).execute(() -> push(client, state.notices(client)));
    }

    private final class RequestServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Matcher path = REQUEST_PATH.matcher(req.getRequestURI());
            if (!path.matches()) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            int refused = refusal(path.group(1), req.getHeader(PrivAuthentication.ACCESS_TOKEN_HEADER));
            if (refused != 0) {
                resp.sendError(refused);
                return;
            }
            String workspace = path.group(2);
            String userId = req.getHeader(PrivAuthentication.USER_ID_HEADER);
            Request request = Request.decode(req.getInputStream().readAllBytes());
            if (request == null) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            Request reply = null;
            Map<Integer, List<OpQueuePack>> notices = new HashMap<>();
            switch (path.group(3)) {
                case Request.PATH_CLIENT_CREATE:
                    reply = state.create((ClientCreate) request, userId);
                    break;
                case Request.PATH_CLIENT_ACTIVATE:
                    reply = state.activate((ClientActivate) request, userId);
                    break;
                // Answers an empty 200 and leaves the state unchanged.
                case Request.PATH_CLIENT_INACTIVATE:
                    break;
                case Request.PATH_CLIENT_PUSHPULL:
                    if (state.client(request.getClientNum()) == null) {
                        resp.sendError(PrivProtocol.HTTP_CODES.ERR_INVALID_CLIENT_NUM);
                        return;
                    }
                    reply = state.pushPull((ClientPushPull) request, workspace, notices);
                    break;
                case Request.PATH_CLIENT_USER_QUERY:
                    reply = state.queryUser((ClientUserQuery) request);
                    if (reply == null) {
                        resp.sendError(PrivProtocol.HTTP_CODES.ERR_USER_NOT_FOUND);
                        return;
                    }
                    break;
                case Request.PATH_SESSION_IO_URL_REQUEST:
                    String token = UUID.randomUUID().toString();
                    socketIoTokens.put(token, request.getClientNum());
                    reply = new SessionIOUrlReply(request.getClientNum(), SessionIOUrlReply.CODES.OK,
                            "http://" + HOST + ":" + socketIoPort, token, "wh-" + request.getClientNum());
                    break;
                default:
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
            }
            resp.setContentType("application/kaleido");
            if (reply != null) {
                resp.getOutputStream().write(reply.toBytes());
            }
            resp.flushBuffer();
            // The notices are pushed only after flushBuffer has sent the reply.
            for (Map.Entry<Integer, List<OpQueuePack>> notice : notices.entrySet()) {
                push(notice.getKey(), notice.getValue());
            }
        }
    }

    /**
     * The websocket push channel, open to a client that the headers name correctly.
     */
    private final class PushServlet extends WebSocketServlet {
        @Override
        public void configure(WebSocketServletFactory factory) {
            factory.setCreator((req, resp) -> {
                Integer num = knownClient(req);
                // Only the token is checked here, because the service id is passed as null.
                if (num == null || refusal(null, req.getHeader(PrivAuthentication.ACCESS_TOKEN_HEADER)) != 0) {
                    try {
                        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "refused");
                    } catch (IOException e) {
                        log.info("refusing a push connection failed", e);
                    }
                    return null;
                }
                return new PushSocket(num);
            });
        }

        private Integer knownClient(ServletUpgradeRequest req) {
            try {
                int num = Integer.parseInt(req.getHeader("X-KALEIDO-client-num"));
                LocalSyncState.Client client = state.client(num);
                // All three headers must match the stored client. A missing or non-numeric
                // client-num header makes parseInt throw, which gives null and then a 401.
                return client != null && client.cuid.toString().equals(req.getHeader("X-KALEIDO-cuid"))
                        && client.owner.toString().equals(req.getHeader("X-KALEIDO-client-owner")) ? num : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    @WebSocket
    public final class PushSocket {
        private final int num;
        private Session session;

        PushSocket(int num) {
            this.num = num;
        }

        @OnWebSocketConnect
        public void onConnect(Session session) {
            this.session = session;
            webSockets.put(num, session);
            pushOnOpen(num);
        }

        @OnWebSocketClose
        public void onClose(int status, String reason) {
            // A channel that the client has already opened again stays.
            webSockets.remove(num, session);
        }
    }
}
