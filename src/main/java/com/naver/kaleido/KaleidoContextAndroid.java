package com.naver.kaleido;

import android.app.Application;

/**
 * The context for Android. The configuration named by kaleido_conf is read as a URL, else as an
 * asset of the app.
 */
public final class KaleidoContextAndroid extends AndroidContextImpl {
    public KaleidoContextAndroid(Application application) {
        super(application);
    }
}
