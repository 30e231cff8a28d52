// Small stand-in for the org.wlf FileDownloader library, written for this app: only the members the app calls.
package org.wlf.filedownloader;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener.FileDownloadStatusFailReason;
import org.wlf.filedownloader.listener.OnMoveDownloadFileListener;

/**
 * Static download API: HTTP downloads into the configured dir on a fixed pool of worker threads,
 * with status callbacks on the main thread. Records live in memory, one per URL.
 */
public final class FileDownloader {
    private static final String TAG = "FileDownloader";
    private static final int REPORT_STEP = 64 * 1024;

    private static final Map<String, DownloadFileInfo> infos = new ConcurrentHashMap<>();
    private static final Map<String, Task> running = new ConcurrentHashMap<>();
    private static final CopyOnWriteArrayList<OnFileDownloadStatusListener> listeners = new CopyOnWriteArrayList<>();
    private static FileDownloadConfiguration config;
    private static ExecutorService pool;

    private FileDownloader() {}

    /** May be called again; the records, the listeners and running downloads are kept. */
    public static synchronized void init(FileDownloadConfiguration configuration) {
        if (pool == null || config.taskSize != configuration.taskSize) {
            if (pool != null) pool.shutdown(); // queued and running tasks still finish
            pool = Executors.newFixedThreadPool(configuration.taskSize, r -> {
                Thread t = new Thread(r, TAG);
                t.setDaemon(true);
                return t;
            });
        }
        config = configuration;
    }

    public static void registerDownloadStatusListener(OnFileDownloadStatusListener listener) {
        if (listener != null) listeners.addIfAbsent(listener);
    }

    /** Does nothing if the URL is already downloading. */
    public static synchronized void start(String url) {
        if (config == null) throw new IllegalStateException("FileDownloader.init was not called");
        if (url == null || running.containsKey(url)) return;
        DownloadFileInfo info = infos.get(url);
        if (info == null) infos.put(url, info = new DownloadFileInfo(url));
        Task task = new Task(info, config);
        running.put(url, task);
        post(l -> l.onFileDownloadStatusWaiting(task.info));
        pool.execute(task);
    }

    /** The worker stops at its next check and reports paused. */
    public static synchronized void pause(String url) {
        Task task = url == null ? null : running.remove(url);
        if (task != null) task.stopped = true;
    }

    /** Moves the downloaded file into newDirPath (same name, replacing one there). */
    public static synchronized void move(String url, String newDirPath, OnMoveDownloadFileListener listener) {
        DownloadFileInfo info = url == null ? null : infos.get(url);
        if (info == null || info.getFilePath() == null || newDirPath == null || running.containsKey(url)) return;
        File src = new File(info.getFilePath()), dir = new File(newDirPath), dst = new File(dir, src.getName());
        if (!src.isFile() || src.getAbsoluteFile().equals(dst.getAbsoluteFile())) return;
        dir.mkdirs();
        if (dst.exists()) dst.delete();
        if (src.renameTo(dst)) info.setFilePath(dst.getPath());
        else Log.w(TAG, "could not move " + src + " to " + dst);
    }

    /** Forgets the record (stopping a running download) and deletes its file if asked. */
    public static synchronized void delete(String url, boolean deleteDownloadedFile, OnDeleteDownloadFileListener listener) {
        if (url == null) return;
        pause(url);
        DownloadFileInfo info = infos.remove(url);
        if (deleteDownloadedFile && info != null && info.getFilePath() != null) new File(info.getFilePath()).delete();
    }

    /** The record for url, or null when it was never started here. */
    public static DownloadFileInfo getDownloadFile(String url) {
        return url == null ? null : infos.get(url);
    }

    private interface Callback {
        void call(OnFileDownloadStatusListener listener);
    }

    private static void post(Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnFileDownloadStatusListener l : listeners) callback.call(l);
        });
    }

    private static FileDownloadStatusFailReason fail(String url, String type, String message, Throwable cause) {
        if (message == null && cause != null) message = cause.toString();
        return new FileDownloadStatusFailReason(url, type, message, cause);
    }

    private static final class Task implements Runnable {
        final DownloadFileInfo info;
        final FileDownloadConfiguration cfg;
        volatile boolean stopped;

        Task(DownloadFileInfo info, FileDownloadConfiguration cfg) {
            this.info = info;
            this.cfg = cfg;
        }

        @Override
        public void run() {
            synchronized (info) { // a stopped worker for the same URL finishes first
                for (int retry = 0; ; retry++) {
                    try {
                        if (!stopped) download();
                        finish(null);
                        return;
                    } catch (FileDownloadStatusFailReason reason) {
                        String type = reason.getType();
                        boolean fatal = FileDownloadStatusFailReason.TYPE_URL_ILLEGAL.equals(type)
                                || FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_IS_FULL.equals(type);
                        if (stopped || fatal || retry >= cfg.retryTimes) {
                            finish(reason);
                            return;
                        }
                        int n = retry + 1;
                        if (cfg.debug) Log.d(TAG, "retry " + n + " of " + info.getUrl() + ": " + reason.getMessage());
                        post(l -> l.onFileDownloadStatusRetrying(info, n));
                    }
                }
            }
        }

        private void finish(FileDownloadStatusFailReason reason) {
            boolean paused;
            synchronized (FileDownloader.class) { // so a late pause() cannot turn a finished download into a paused one
                running.remove(info.getUrl(), this);
                paused = stopped;
            }
            if (paused) post(l -> l.onFileDownloadStatusPaused(info));
            else if (reason == null) post(l -> l.onFileDownloadStatusCompleted(info));
            else {
                if (cfg.debug) Log.d(TAG, "failed " + info.getUrl() + ": " + reason.getType() + " " + reason.getMessage());
                post(l -> l.onFileDownloadStatusFailed(info.getUrl(), info, reason));
            }
        }

        private void download() throws FileDownloadStatusFailReason {
            String url = info.getUrl();
            post(l -> l.onFileDownloadStatusPreparing(info));
            HttpURLConnection conn = null;
            try {
                URL u = new URL(url);
                String name = u.getPath().substring(u.getPath().lastIndexOf('/') + 1);
                if (name.isEmpty()) throw fail(url, FileDownloadStatusFailReason.TYPE_URL_ILLEGAL, "no file name in " + url, null);
                File dir = new File(cfg.downloadDir), file = new File(dir, name);
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
                info.setFilePath(file.getPath());
                // Resume only a partial file this record wrote itself (after a pause or a retry).
                long start = file.isFile() && file.length() == info.getDownloadedSizeLong()
                        && file.length() < info.getFileSizeLong() ? file.length() : 0;
                int code;
                for (int redirects = 0; ; redirects++) {
                    URLConnection c = u.openConnection();
                    if (!(c instanceof HttpURLConnection)) throw fail(url, FileDownloadStatusFailReason.TYPE_URL_ILLEGAL, "not an http url: " + url, null);
                    conn = (HttpURLConnection) c;
                    conn.setConnectTimeout(cfg.connectTimeout);
                    conn.setReadTimeout(cfg.connectTimeout);
                    if (start > 0) conn.setRequestProperty("Range", "bytes=" + start + "-");
                    code = conn.getResponseCode();
                    String location = conn.getHeaderField("Location");
                    boolean redirect = code >= 300 && code < 400 && location != null && redirects < 5; // e.g. http -> https
                    if (!redirect && !(code == 416 && start > 0)) break;
                    conn.disconnect();
                    if (redirect) u = new URL(u, location);
                    else start = 0; // the range no longer fits: fetch the whole file again
                }
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
                    throw fail(url, FileDownloadStatusFailReason.TYPE_URL_ILLEGAL, "HTTP " + code + " for " + url, null);
                if (code == HttpURLConnection.HTTP_OK) start = 0;
                long length = parseLength(conn.getHeaderField("Content-Length"));
                long total = length < 0 ? 0 : start + length;
                info.setFileSizeLong(total);
                info.setDownloadedSizeLong(start);
                if (total > 0 && dir.getUsableSpace() < total - start)
                    throw fail(url, FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_IS_FULL, "not enough space in " + dir, null);
                post(l -> l.onFileDownloadStatusPrepared(info));

                InputStream in = conn.getInputStream();
                OutputStream out;
                try {
                    out = new FileOutputStream(file, start > 0);
                } catch (IOException e) {
                    in.close();
                    throw diskFailure(dir, total > 0 ? total - start : 1, e);
                }
                try {
                    byte[] buf = new byte[8192];
                    long done = start, reported = start, reportedAt = SystemClock.elapsedRealtime();
                    int n;
                    while (!stopped && (n = in.read(buf)) != -1) {
                        try {
                            out.write(buf, 0, n);
                        } catch (IOException e) {
                            throw diskFailure(dir, total > 0 ? total - done : n, e);
                        }
                        done += n;
                        info.setDownloadedSizeLong(done);
                        if (done - reported >= REPORT_STEP) {
                            reportProgress(done - reported, SystemClock.elapsedRealtime() - reportedAt, total - done);
                            reported = done;
                            reportedAt = SystemClock.elapsedRealtime();
                        }
                    }
                    if (stopped) return;
                    if (total > 0 && done < total) throw new IOException("connection closed at " + done + " of " + total + " bytes");
                    info.setFileSizeLong(done);
                    reportProgress(done - reported, SystemClock.elapsedRealtime() - reportedAt, 0);
                } finally {
                    try { out.close(); } catch (IOException ignored) {}
                    try { in.close(); } catch (IOException ignored) {}
                }
            } catch (MalformedURLException | IllegalArgumentException e) {
                throw fail(url, FileDownloadStatusFailReason.TYPE_URL_ILLEGAL, null, e);
            } catch (SocketTimeoutException e) {
                throw fail(url, FileDownloadStatusFailReason.TYPE_NETWORK_TIMEOUT, null, e);
            } catch (ConnectException | UnknownHostException | NoRouteToHostException | SecurityException e) {
                throw fail(url, FileDownloadStatusFailReason.TYPE_NETWORK_DENIED, null, e);
            } catch (IOException e) {
                throw fail(url, FileDownloadStatusFailReason.TYPE_UNKNOWN, null, e);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }

        /** A write failure counts as a full disk only when the dir cannot hold the remaining bytes. */
        private FileDownloadStatusFailReason diskFailure(File dir, long remaining, IOException e) {
            String type = dir.getUsableSpace() < remaining
                    ? FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_IS_FULL : FileDownloadStatusFailReason.TYPE_UNKNOWN;
            return fail(info.getUrl(), type, null, e);
        }

        private void reportProgress(long bytes, long millis, long remainingBytes) {
            float speed = bytes / 1024f / (Math.max(millis, 1) / 1000f); // KB/s
            long remainingTime = remainingBytes <= 0 ? (info.getFileSizeLong() > 0 ? 0 : -1)
                    : speed > 0 ? (long) (remainingBytes / 1024f / speed) : -1;
            post(l -> l.onFileDownloadStatusDownloading(info, speed, remainingTime));
        }

        private static long parseLength(String value) {
            try {
                return value == null ? -1 : Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }
}
