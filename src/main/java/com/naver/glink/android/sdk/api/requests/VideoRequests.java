/*
 * Builds API request URLs from a base read from a system property, and builds the play-info
 * request.
 */
package com.naver.glink.android.sdk.api.requests;

import android.net.Uri;

import com.naver.glink.android.sdk.api.Responses;
import com.naver.plug.android.core.api.request.Request;

public class VideoRequests {
    /**
     * The API server, e.g. http://127.0.0.1:8080, is the system property glink.api.url.
     */
    static String apiUrl(String path) {
        // The property is read on each call, so changing it affects only later requests.
        return System.getProperty("glink.api.url", "") + path;
    }

    public static Request<Responses.VideoPlayInfo> getVideoPlayInfo(String videoId) {
        // An id "a/b" becomes "/videos/a%2Fb/play-info" after encoding.
        return new Request<>(apiUrl("/videos/" + Uri.encode(videoId) + "/play-info"), Responses.VideoPlayInfo.class);
    }
}
