package ir.cyrenex.khatm.prefs;

/**
 * Reports the progress of one file download.
 */
public interface ProgressChangeListener {

    void onProgressChange(String url, int totalSize, int downloadedSize);

    void onFinish(String url, String filePath);

    /** The download did not start, for lack of free space, or it failed. */
    void onCancel();
}
