// Stand-in for the expansion-file downloader library (not served by Maven) and the store's
// licence server behind it. It never reaches a server: it checks the network as the real
// service does, then the licence check, which has no server to ask, refuses
// (STATE_FAILED_UNLICENSED). It never downloads.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class DownloaderClientMarshaller {

    /**
     * Takes only the client. The library's CreateStub also takes the downloader service class to
     * bind to.
     */
    public static IStub CreateStub(IDownloaderClient client) {
        return new LocalService(client);
    }

    private static class LocalService implements IStub, IDownloaderService {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final IDownloaderClient client;
        private Context context;
        private int flags;
        private boolean connected;

        LocalService(IDownloaderClient client) {
            this.client = client;
        }

        @Override
        public void connect(Context context) {
            this.context = context;
            this.connected = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connected) {
                        client.onServiceConnected(LocalService.this);
                        check();
                    }
                }
            });
        }

        @Override
        public void disconnect(Context context) {
            connected = false;
        }

        @Override
        public void requestContinueDownload() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connected) {
                        check();
                    }
                }
            });
        }

        @Override
        public void setDownloadFlags(int flags) {
            this.flags = flags;
        }

        private void check() {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                client.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
            } else if (info.getType() != ConnectivityManager.TYPE_WIFI && (flags & FLAGS_DOWNLOAD_OVER_CELLULAR) == 0) {
                client.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
            } else {
                client.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }
        }
    }
}
