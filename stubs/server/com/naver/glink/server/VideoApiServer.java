// Stand-in for the video API server behind com.naver.glink's VideoRequests and VideoInfoRequests,
// and for the thumbnail host: a local HTTP server on 127.0.0.1 that answers for the videos it is given.
package com.naver.glink.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * GET /videos/{id}/play-info gives {"isEncodingComplete", "playUrl"}, GET /videos/{id} the video's
 * details, GET /thumbnails/{id}.png a thumbnail in the video's own colour; an unknown id is a 404.
 */
public class VideoApiServer {
    private static final Pattern PLAY_INFO = Pattern.compile("/videos/([^/]+)/play-info");
    private static final Pattern VIDEO_INFO = Pattern.compile("/videos/([^/]+)");
    private static final Pattern THUMBNAIL = Pattern.compile("/thumbnails/([^/]+)\\.png");

    /** Video id to play URL; an empty URL while the video is being encoded. */
    private final Map<String, String> videos;
    /** The paths asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    public VideoApiServer(Map<String, String> videos) {
        this.videos = videos;
    }

    /** Starts on 127.0.0.1 (port 0: any free port) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Matcher playInfo = PLAY_INFO.matcher(path);
        Matcher videoInfo = VIDEO_INFO.matcher(path);
        Matcher thumbnail = THUMBNAIL.matcher(path);
        if (playInfo.matches() && videos.containsKey(playInfo.group(1))) {
            String playUrl = videos.get(playInfo.group(1));
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("isEncodingComplete", !playUrl.isEmpty());
            body.put("playUrl", playUrl);
            send(exchange, "application/json", json(body));
        } else if (videoInfo.matches() && videos.containsKey(videoInfo.group(1))) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("videoId", videoInfo.group(1));
            body.put("thumbnailUrl", url() + "/thumbnails/" + videoInfo.group(1) + ".png");
            send(exchange, "application/json", json(body));
        } else if (thumbnail.matches() && videos.containsKey(thumbnail.group(1))) {
            send(exchange, "image/png", png(0xFF000000 | thumbnail.group(1).hashCode()));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static byte[] json(Map<String, Object> body) {
        return new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] png(int argb) throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[160 * 90];
        Arrays.fill(pixels, argb);
        image.setRGB(0, 0, 160, 90, pixels, 0, 160);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: the port, then one id=playUrl per video ("id=" while it is being encoded). */
    public static void main(String[] args) throws IOException {
        Map<String, String> videos = new LinkedHashMap<>();
        for (String video : Arrays.asList(args).subList(1, args.length)) {
            int eq = video.indexOf('=');
            videos.put(eq < 0 ? video : video.substring(0, eq), eq < 0 ? "" : video.substring(eq + 1));
        }
        System.out.println("video API server on " + new VideoApiServer(videos).start(Integer.parseInt(args[0])));
    }
}
