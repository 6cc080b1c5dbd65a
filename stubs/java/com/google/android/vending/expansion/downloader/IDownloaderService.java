// Stand-in for the expansion-file downloader library (not served by Maven): the download
// service as the client controls it.
package com.google.android.vending.expansion.downloader;

public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestContinueDownload();

    void setDownloadFlags(int flags);
}
