/*
 * Builds the request for a video's details from its id.
 */
package com.naver.glink.android.sdk.api.requests;

import android.net.Uri;

import com.naver.plug.android.core.api.Response;
import com.naver.plug.android.core.api.request.Request;

public class VideoInfoRequests {
    /**
     * The id is escaped with Uri.encode, so an id containing a slash stays one path segment.
     */
    public static Request<VideoInfo> videoInfo(String videoId) {
        return new Request<>(VideoRequests.apiUrl("/videos/" + Uri.encode(videoId)), VideoInfo.class);
    }

    /**
     * The video's details; no field is read.
     */
    public static class VideoInfo extends Response {
    }
}
