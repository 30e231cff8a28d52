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
import java.net.SocketTimeoutException;
import java.net.URL;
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
 * Static download API: HTTP downloads into the configured dir on a pool of worker threads, with
 * status callbacks on the main thread. Records live in memory, one per URL.
 */
public final class FileDownloader {
    private static final String TAG = "FileDownloader";
    /** Bytes between two "downloading" reports. */
    private static final int REPORT_STEP = 64 * 1024;

    private static final Map<String, DownloadFileInfo> infos = new ConcurrentHashMap<>();
    private static final Map<String, Task> running = new ConcurrentHashMap<>();
    private static final CopyOnWriteArrayList<OnFileDownloadStatusListener> listeners = new CopyOnWriteArrayList<>();
    private static FileDownloadConfiguration config;
    private static ExecutorService pool;

    private FileDownloader() {}

    /** May be called again: the records, the listeners and the pool are kept. */
    public static synchronized void init(FileDownloadConfiguration configuration) {
        if (pool == null) {
            pool = Executors.newFixedThreadPool(configuration.taskSize, r -> {
                Thread t = new Thread(r, TAG);
                t.setDaemon(true);
                return t;
            });
        }
        config = configuration;
    }

    public static void registerDownloadStatusListener(OnFileDownloadStatusListener listener) {
        listeners.addIfAbsent(listener);
    }

    /** Does nothing while the URL is downloading. */
    public static synchronized void start(String url) {
        if (running.containsKey(url)) return;
        DownloadFileInfo info = infos.get(url);
        if (info == null) infos.put(url, info = new DownloadFileInfo(url));
        Task task = new Task(info, config);
        running.put(url, task);
        post(l -> l.onFileDownloadStatusWaiting(task.info));
        pool.execute(task);
    }

    /** The worker stops at its next read and reports paused. */
    public static void pause(String url) {
        Task task = running.get(url);
        if (task != null) task.stopped = true;
    }

    /** Moves the downloaded file into newDirPath under the same name, replacing one there. */
    public static synchronized void move(String url, String newDirPath, OnMoveDownloadFileListener listener) {
        DownloadFileInfo info = infos.get(url);
        if (info == null || info.getFilePath() == null) return;
        File src = new File(info.getFilePath()), dst = new File(newDirPath, src.getName());
        dst.getParentFile().mkdirs();
        if (!dst.equals(src)) dst.delete();
        if (src.renameTo(dst)) info.setFilePath(dst.getPath());
        else Log.w(TAG, "could not move " + src + " to " + dst);
    }

    /** Forgets the record (stopping a running download) and deletes its file if asked. */
    public static synchronized void delete(String url, boolean deleteDownloadedFile, OnDeleteDownloadFileListener listener) {
        pause(url);
        DownloadFileInfo info = infos.remove(url);
        if (deleteDownloadedFile && info != null && info.getFilePath() != null) new File(info.getFilePath()).delete();
    }

    /** The record for url, or null when it was never started here. */
    public static DownloadFileInfo getDownloadFile(String url) {
        return infos.get(url);
    }

    private interface Callback {
        void call(OnFileDownloadStatusListener listener);
    }

    private static void post(Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnFileDownloadStatusListener l : listeners) callback.call(l);
        });
    }

    private static final class Task implements Runnable {
        final DownloadFileInfo info;
        final FileDownloadConfiguration cfg;
        volatile boolean stopped;

        Task(DownloadFileInfo info, FileDownloadConfiguration cfg) {
            this.info = info;
            this.cfg = cfg;
        }

        /** Downloads, retrying network failures up to the configured number of times. */
        @Override
        public void run() {
            for (int retry = 0; ; retry++) {
                try {
                    download();
                    finish(null);
                    return;
                } catch (FileDownloadStatusFailReason reason) {
                    boolean fatal = FileDownloadStatusFailReason.TYPE_URL_ILLEGAL.equals(reason.getType())
                            || FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_IS_FULL.equals(reason.getType());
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

        private void finish(FileDownloadStatusFailReason reason) {
            running.remove(info.getUrl(), this);
            if (stopped) post(l -> l.onFileDownloadStatusPaused(info));
            else if (reason == null) post(l -> l.onFileDownloadStatusCompleted(info));
            else post(l -> l.onFileDownloadStatusFailed(info.getUrl(), info, reason));
        }

        private void download() throws FileDownloadStatusFailReason {
            String url = info.getUrl();
            post(l -> l.onFileDownloadStatusPreparing(info));
            HttpURLConnection conn = null;
            try {
                URL u = new URL(url);
                File dir = new File(cfg.downloadDir);
                File file = new File(dir, u.getPath().substring(u.getPath().lastIndexOf('/') + 1));
                dir.mkdirs();
                conn = (HttpURLConnection) u.openConnection();
                conn.setConnectTimeout(cfg.connectTimeout);
                conn.setReadTimeout(cfg.connectTimeout);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) throw fail(FileDownloadStatusFailReason.TYPE_URL_ILLEGAL, "HTTP " + code, null);
                long total = conn.getContentLengthLong();
                if (total > dir.getUsableSpace()) throw fail(FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_IS_FULL, "no space in " + dir, null);
                info.setFilePath(file.getPath());
                info.setFileSizeLong(Math.max(total, 0));
                info.setDownloadedSizeLong(0);
                post(l -> l.onFileDownloadStatusPrepared(info));

                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    long done = 0, reported = 0, reportedAt = SystemClock.elapsedRealtime();
                    int n;
                    while (!stopped && (n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        done += n;
                        info.setDownloadedSizeLong(done);
                        if (done - reported >= REPORT_STEP || done == total) {
                            float speed = (done - reported) / 1024f / (Math.max(SystemClock.elapsedRealtime() - reportedAt, 1) / 1000f);
                            long remainingTime = total > 0 ? (long) ((total - done) / 1024f / speed) : -1;
                            post(l -> l.onFileDownloadStatusDownloading(info, speed, remainingTime));
                            reported = done;
                            reportedAt = SystemClock.elapsedRealtime();
                        }
                    }
                    info.setFileSizeLong(Math.max(total, done));
                }
            } catch (MalformedURLException e) {
                throw fail(FileDownloadStatusFailReason.TYPE_URL_ILLEGAL, null, e);
            } catch (SocketTimeoutException e) {
                throw fail(FileDownloadStatusFailReason.TYPE_NETWORK_TIMEOUT, null, e);
            } catch (ConnectException | UnknownHostException e) {
                throw fail(FileDownloadStatusFailReason.TYPE_NETWORK_DENIED, null, e);
            } catch (IOException e) {
                throw fail(FileDownloadStatusFailReason.TYPE_UNKNOWN, null, e);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }

        private FileDownloadStatusFailReason fail(String type, String message, Throwable cause) {
            return new FileDownloadStatusFailReason(type, message != null ? message : String.valueOf(cause), cause);
        }
    }
}
