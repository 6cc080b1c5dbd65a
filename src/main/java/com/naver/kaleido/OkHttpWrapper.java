/*
 * Sends a POST with the given headers, content type and per-call timeouts, and returns the status
 * code with the whole body read into memory. Non-2xx codes come back as a Response; only transport
 * failures and timeouts throw IOException.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * POSTs the library's requests with one shared OkHttp client, with the timeout of each call.
 */
class OkHttpWrapper {
    private static final OkHttpClient client = new OkHttpClient();

    static final class Response {
        private final int code;
        private final byte[] body;

        Response(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }

        int getCode() {
            return code;
        }

        /**
         * Never null; empty when the response has no body.
         */
        byte[] getBody() {
            return body;
        }
    }

    static Response post(String url, Map<String, String> headers, String contentType, byte[] body, long timeoutMillis)
            throws IOException {
        // newBuilder shares the base client's connection pool and dispatcher, so closeConnections
        // also covers these per-call clients. Each timeout bounds one phase of the call, not the
        // whole call.
        OkHttpClient callClient = client.newBuilder()
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .build();

        Request.Builder request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse(contentType), body));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // header replaces an earlier value under the same case-insensitive name.
            request.header(header.getKey(), header.getValue());
        }

        // try-with-resources closes the response so its connection goes back to the pool.
        try (okhttp3.Response response = callClient.newCall(request.build()).execute()) {
            ResponseBody responseBody = response.body();
            return new Response(response.code(), responseBody == null ? new byte[0] : responseBody.bytes());
        }
    }

    /**
     * Drops the idle pooled connections.
     */
    static void closeConnections() {
        // Connections still carrying a call are left open.
        client.connectionPool().evictAll();
    }
}
