// Small stand-in for the org.wlf FileDownloader library, written for this app: only the members the app calls.
package org.wlf.filedownloader.listener.simple;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;

/** Listener with empty callbacks, to override only the ones needed. */
public class OnSimpleFileDownloadStatusListener implements OnFileDownloadStatusListener {
    @Override public void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo) {}
    @Override public void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo) {}
    @Override public void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo) {}
    @Override public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed, long remainingTime) {}
    @Override public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {}
    @Override public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {}
    @Override public void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo, FileDownloadStatusFailReason failReason) {}
    @Override public void onFileDownloadStatusRetrying(DownloadFileInfo downloadFileInfo, int retryTimes) {}
}
