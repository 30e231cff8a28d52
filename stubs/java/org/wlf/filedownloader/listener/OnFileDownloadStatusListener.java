// Small stand-in for the org.wlf FileDownloader library, written for this app: only the members the app calls.
package org.wlf.filedownloader.listener;

import org.wlf.filedownloader.DownloadFileInfo;

/** Download status callbacks, all delivered on the main thread. */
public interface OnFileDownloadStatusListener {
    void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo);
    void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo);
    void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo);
    /** downloadSpeed in KB/s; remainingTime in seconds, or -1 when unknown. */
    void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed, long remainingTime);
    void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo);
    void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo);
    void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo, FileDownloadStatusFailReason failReason);
    void onFileDownloadStatusRetrying(DownloadFileInfo downloadFileInfo, int retryTimes);

    /** Why a download failed: one of the TYPE_ constants, plus a message and the underlying cause. */
    class FileDownloadStatusFailReason extends Exception {
        public static final String TYPE_URL_ILLEGAL = "url_illegal";
        public static final String TYPE_STORAGE_SPACE_IS_FULL = "storage_space_is_full";
        public static final String TYPE_NETWORK_DENIED = "network_denied";
        public static final String TYPE_NETWORK_TIMEOUT = "network_timeout";
        public static final String TYPE_UNKNOWN = "unknown";

        private final String type;

        public FileDownloadStatusFailReason(String type, String message, Throwable cause) {
            super(message, cause);
            this.type = type;
        }

        public String getType() { return type; }
    }
}
