/*
 * Downloads one URL to a file on a new thread and reports start, progress, success or failure
 * through a callback, handing each call to ThreadUtil.runOnUiThread so that callers can touch
 * views.
 */
package com.evdelix.h5microdalanshell.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtil {

    public interface OnDownloadCallback {
        void onStart();

        void onProgress(int progress);

        void onSuccess(File file);

        void onFail(File file, String url);
    }

    /**
     * Downloads url into target on a background thread. The callbacks run on the main thread;
     * onProgress is called when the percentage changes and the size is known. A failed download
     * leaves no file behind.
     */
    public static void download(final String url, final File target, final OnDownloadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Requested before connecting, so the caller hears of the start before any network
                // work.
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStart();
                    }
                });
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // -1 when the server gives no length.
                    long total = connection.getContentLengthLong();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        // Starts at -1, the value an unknown size produces, so an unknown size
                        // never reports, while a known one reports its first percentage, even 0.
                        int lastPercent = -1;
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            done += count;
                            // done is a long, so done * 100 can't overflow for big files; with
                            // total 20000 and 8192-byte reads, the percentages are 40, 81 and 100.
                            final int percent = total > 0 ? (int) (done * 100 / total) : -1;
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                ThreadUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onProgress(percent);
                                    }
                                });
                            }
                        }
                    }
                    // Sent after the streams are closed, so the file is complete when onSuccess
                    // gets it.
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(target);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failure partway through leaves a partial file, which is removed before
                    // onFail is sent.
                    target.delete();
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail(target, url);
                        }
                    });
                } finally {
                    // Disconnect runs after success and failure alike.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
}
