// Small stand-in for the org.wlf FileDownloader library, written for this app: only the members the app calls.
package org.wlf.filedownloader;

import android.content.Context;

import java.io.File;

public class FileDownloadConfiguration {
    final String downloadDir;
    final int taskSize, retryTimes, connectTimeout;
    final boolean debug;

    private FileDownloadConfiguration(Builder b) {
        downloadDir = b.dir != null ? b.dir : new File(b.context.getFilesDir(), "file_downloader").getPath();
        taskSize = Math.max(1, b.taskSize);
        retryTimes = Math.max(0, b.retryTimes);
        connectTimeout = Math.max(0, b.connectTimeout);
        debug = b.debug;
    }

    public static class Builder {
        private final Context context;
        private String dir;
        private int taskSize = 2, retryTimes, connectTimeout = 15000;
        private boolean debug;

        public Builder(Context context) { this.context = context; }

        public Builder configFileDownloadDir(String dir) { this.dir = dir; return this; }
        public Builder configDownloadTaskSize(int size) { taskSize = size; return this; }
        public Builder configRetryDownloadTimes(int times) { retryTimes = times; return this; }
        public Builder configDebugMode(boolean debug) { this.debug = debug; return this; }
        /** Used as both the connect and the read timeout, in milliseconds. */
        public Builder configConnectTimeout(int millis) { connectTimeout = millis; return this; }

        public FileDownloadConfiguration build() { return new FileDownloadConfiguration(this); }
    }
}
