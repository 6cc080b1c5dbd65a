package com.naver.glink.android.sdk.api;

import com.naver.plug.android.core.api.Response;

/**
 * The responses of the API; field names are the JSON names.
 */
public class Responses {
    /**
     * Whether a video can be played yet, and from where.
     */
    public static class VideoPlayInfo extends Response {
        public boolean isEncodingComplete;
        public String playUrl;
    }
}
