package com.naver.plug.android.core.api.request;

import androidx.annotation.NonNull;

import com.naver.plug.android.core.api.Response;

/**
 * Receives the parsed response of a Request on the main thread. A failed request calls nothing.
 */
public interface RequestListener {
    void onSuccess(@NonNull Response response);
}
