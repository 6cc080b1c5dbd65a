// Stand-in for the expansion-file downloader library (not served by Maven): the client's
// connection to the download service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public interface IStub {
    void connect(Context context);

    void disconnect(Context context);
}
