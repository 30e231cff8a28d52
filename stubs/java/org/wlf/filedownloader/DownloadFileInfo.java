// Small stand-in for the org.wlf FileDownloader library, written for this app: only the members the app calls.
package org.wlf.filedownloader;

/** State of one download, shared by the worker thread and the listeners. */
public class DownloadFileInfo {
    private final String url;
    private volatile String filePath;
    private volatile long downloadedSize, fileSize;

    DownloadFileInfo(String url) { this.url = url; }

    public String getUrl() { return url; }
    public String getFilePath() { return filePath; }
    public long getDownloadedSizeLong() { return downloadedSize; }
    /** Total size in bytes, or 0 while the server has not told it. */
    public long getFileSizeLong() { return fileSize; }

    void setFilePath(String filePath) { this.filePath = filePath; }
    void setDownloadedSizeLong(long size) { downloadedSize = size; }
    void setFileSizeLong(long size) { fileSize = size; }
}
