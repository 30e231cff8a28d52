// Small stand-in for the org.wlf FileDownloader library, written for this app: only the members the app calls.
package org.wlf.filedownloader.listener;

/** The app always passes null; the type exists only so FileDownloader.delete compiles. */
public interface OnDeleteDownloadFileListener {
}
