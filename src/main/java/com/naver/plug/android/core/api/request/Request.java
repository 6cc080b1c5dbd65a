package com.naver.plug.android.core.api.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.naver.plug.android.core.api.Response;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One GET of a JSON API. The request runs on its own thread; the body is parsed into T with Gson
 * and handed to the listener on the main looper. A failure (no connection, a status of 400 or
 * more, a body that is not T) is only logged.
 */
public class Request<T extends Response> {
    private static final String TAG = "Request";
    private static final int TIMEOUT_MS = 10000;

    private final String url;
    private final Class<T> responseClass;

    public Request(String url, Class<T> responseClass) {
        this.url = url;
        this.responseClass = responseClass;
    }

    /**
     * Sends the request; the response is not observed.
     */
    public void execute(Context context) {
        execute(context, null);
    }

    public void execute(Context context, final RequestListener listener) {
        final Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final T response = get();
                    if (listener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(response);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.d(TAG, "GET " + url + " failed", e);
                }
            }
        }, TAG).start();
    }

    private T get() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, responseClass);
        } finally {
            connection.disconnect();
        }
    }
}
