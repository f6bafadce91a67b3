/*
 * Downloads one URL into one file on a worker thread and reports to two optional listeners through
 * a Handler on the main looper, so the callbacks always run on the UI thread. download posts the
 * thread start to that queue, save streams the body and reports rising percentages, and report
 * posts each value. The listener fields are read only when each posted callback runs, so they may
 * be set or changed after download is called.
 */
package com.lanteTec.android.lanteTec.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanteTec.android.lanteTec.utils.AppUtils.LogLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file in the background. The listeners hear of it on the UI thread: the progress
 * in percent, 100 once the file is complete and closed, or the cancel with a non-zero type when
 * the download fails.
 */
public class FileDownloader {
    /**
     * The only cancel type this class sends; every failure, HTTP status and I/O alike, uses it.
     */
    public static final int CANCEL_FAILED = 1;

    public interface ProgressListener {
        void onDownloadProgress(int percentage);
    }

    public interface CancelListener {
        void onDownloadCancelled(int type);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressListener progressListener;
    private CancelListener cancelListener;

    public FileDownloader(Context context) {
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * Starts from the UI thread's queue, so the listeners set right after this call hear of it.
     */
    public void download(final String url, final File file) {
        // Each call starts its own thread, and all threads report to the same two listeners.
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    save(url, file);
                    // 100 is reported only after save returns, that is, after the file stream is
                    // closed.
                    report(100);
                } catch (Exception e) {
                    // Any failure, a non-200 status included, reaches the cancel listener; a
                    // partly written file is left in place.
                    AppUtils.log(LogLevel.ERROR, "FileDownloader", url + ": " + e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cancelListener != null) {
                                cancelListener.onDownloadCancelled(CANCEL_FAILED);
                            }
                        }
                    });
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                worker.start();
            }
        });
    }

    private void save(String url, File file) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A non-200 status becomes an exception so that it takes the same cancel path as an
            // I/O error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            // -1 when the server sends no length, and then every computed percentage is 0.
            long total = connection.getContentLengthLong();
            long done = 0;
            int reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // 100 is kept for the closed file.
                    int percentage = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
                    // Only rising values are posted: with a total of 2000 bytes read as 1000, 500
                    // and 500, the values 50, 75 and 99 are reported; since reported starts at 0,
                    // an unknown length reports nothing until the final 100.
                    if (percentage > reported) {
                        report(reported = percentage);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private void report(final int percentage) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With no listener set, the update is dropped.
                if (progressListener != null) {
                    progressListener.onDownloadProgress(percentage);
                }
            }
        });
    }
}
