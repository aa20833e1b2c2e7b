/*
 * Fetches HTTP resources with HttpURLConnection, either as blocking text fetches or as file saves
 * that each run on a new worker thread and report back through DownloadCallback. Every request
 * goes through open, which rejects any status other than 200. save streams the body into a file
 * and deletes the partial file on failure. Callbacks run on the worker thread, not the UI thread,
 * so UI work in them has to be posted, for instance with MainThreadHandler.
 */
package com.telvolio.webapp.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadUtils {

    /**
     * One callback type serves both downloadFile and downloadImages. Each of them calls only its
     * own method, so the other can be left empty.
     */
    public interface DownloadCallback {
        void onFileDownloaded(String path);

        void onImagesDownloaded(List<String> filesPath);
    }

    /** Saves the ad file to dir/fileName and records its path as pref "advName" for the next splash. */
    public static void download(Context context, String url, String fileName, String dir) {
        download(context, url, fileName, dir, null);
    }

    /** As above; done, when given, runs once the download has ended. */
    public static void download(Context context, String url, String fileName, String dir, final Runnable done) {
        // The callback holds the application context, so the worker thread does not keep the
        // caller's context, such as an Activity, alive.
        final Context app = context.getApplicationContext();
        downloadFile(url, dir, fileName, new DownloadCallback() {
            @Override
            public void onFileDownloaded(String path) {
                // An empty path means the save failed, and the pref keeps its earlier value. done
                // still runs either way, on the worker thread.
                if (!TextUtils.isEmpty(path)) {
                    PrefUtils.put(app, "advName", path);
                }
                if (done != null) {
                    done.run();
                }
            }

            @Override
            public void onImagesDownloaded(List<String> filesPath) {
            }
        });
    }

    /** Downloads each url into dir on a worker thread; onImagesDownloaded gets the saved paths. */
    public static void downloadImages(final String[] urls, final String dir, final DownloadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Failed urls are skipped, so paths can be shorter than urls and its indexes need
                // not match. An empty array gives an empty list.
                List<String> paths = new ArrayList<>();
                for (int i = 0; i < urls.length; i++) {
                    String name = AppUtils.getFileName(urls[i]);
                    // The index prefix keeps names distinct when two urls end in the same file
                    // name, e.g. "0_a.png" and "1_a.png". When the url gives no name, "image.png"
                    // is used.
                    String path = save(urls[i], dir, i + "_" + (TextUtils.isEmpty(name) ? "image.png" : name));
                    if (path != null) {
                        paths.add(path);
                    }
                }
                callback.onImagesDownloaded(paths);
            }
        }).start();
    }

    /** Downloads url to dir/fileName on a worker thread; onFileDownloaded gets the path, or "" on failure. */
    public static void downloadFile(final String url, final String dir, final String fileName,
                                    final DownloadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = save(url, dir, fileName);
                // A null from save is turned into "", so callers test for empty rather than for
                // null.
                callback.onFileDownloaded(path == null ? "" : path);
            }
        }).start();
    }

    /** Blocking GET; the response body as UTF-8 text. */
    public static String fetch(String url) throws IOException {
        // open has already checked for 200. The finally block disconnects the connection even when
        // reading fails.
        HttpURLConnection conn = open(url);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Blocking download of url into dir. It returns the absolute file path, or null when an
     * argument is empty or the transfer throws an IOException.
     */
    private static String save(String url, String dir, String fileName) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(dir) || TextUtils.isEmpty(fileName)) {
            return null;
        }
        File folder = new File(dir);
        folder.mkdirs();
        // Only the last path element of fileName is kept, so "a/b.png" is written as dir/b.png and
        // never outside dir.
        File file = new File(folder, new File(fileName).getName());
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            // Both streams are closed before the path is returned, so the file is complete by the
            // time callers see it.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            LogUtils.error("download failed " + url + ": " + e);
            // Removes the partial or empty file, so a failed download leaves nothing under that
            // name.
            file.delete();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** An open GET connection to url; an IOException unless it answers 200. */
    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The connect timeout is 10 s and the read timeout 15 s, given in milliseconds. A timeout
        // surfaces as an IOException.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        // getResponseCode sends the request. Any code other than 200 disconnects and throws, e.g.
        // a 404 becomes IOException "HTTP 404".
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code);
        }
        return conn;
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1. Neither stream is closed here; that is left
        // to the caller.
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }
}
