// Stand-in for Kalle's entry point (com.yanzhenjie.kalle.Kalle), written from this project's callers;
// not the maker's code. Real HTTP through HttpURLConnection on a worker thread, callbacks on the main thread.
package com.yanzhenjie.kalle;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.yanzhenjie.kalle.download.Callback;
import com.yanzhenjie.kalle.simple.SimpleCallback;
import com.yanzhenjie.kalle.simple.SimpleResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Kalle {
    private static final String TAG = "sl-Kalle";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static KalleConfig sConfig = KalleConfig.newBuilder().build();

    private Kalle() {
    }

    public static void setConfig(KalleConfig config) {
        sConfig = config;
    }

    public static UrlRequest get(String url) {
        return new UrlRequest(url);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(sConfig.connectTimeout);
        conn.setReadTimeout(sConfig.readTimeout);
        return conn;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (in == null) return;
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } finally {
            in.close();
        }
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static final class UrlRequest {
        private final String url;

        UrlRequest(String url) {
            this.url = url;
        }

        /** A connection failure arrives as a response with code -1. */
        public void perform(final SimpleCallback<String> callback) {
            EXECUTOR.execute(() -> {
                int code = -1;
                String body;
                try {
                    HttpURLConnection conn = open(url);
                    code = conn.getResponseCode();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    copy(code < 400 ? conn.getInputStream() : conn.getErrorStream(), out);
                    conn.disconnect();
                    body = out.toString("UTF-8");
                } catch (IOException e) {
                    Log.w(TAG, "get " + url + ": " + e);
                    body = String.valueOf(e);
                }
                boolean ok = code >= 200 && code < 300;
                final SimpleResponse<String, String> response =
                        new SimpleResponse<>(code, ok ? body : null, ok ? null : body);
                onMain(() -> callback.onResponse(response));
            });
        }
    }

    public static final class Download {
        private final String url;
        private String directory;
        private String fileName;

        private Download(String url) {
            this.url = url;
        }

        public static Download get(String url) {
            return new Download(url);
        }

        public Download directory(String directory) {
            this.directory = directory;
            return this;
        }

        public Download fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        /** Writes the body to directory/fileName; a status other than 200 or an IO failure goes to onException. */
        public void perform(final Callback callback) {
            onMain(callback::onStart);
            EXECUTOR.execute(() -> {
                File file = new File(directory, fileName);
                Exception error = null;
                try {
                    HttpURLConnection conn = open(url);
                    int code = conn.getResponseCode();
                    if (code != 200) throw new IOException("HTTP " + code + " for " + url);
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(conn.getInputStream(), out);
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    Log.w(TAG, "download " + url + ": " + e);
                    file.delete();
                    error = e;
                }
                final Exception failure = error;
                onMain(() -> {
                    try {
                        if (failure == null) callback.onFinish(file.getAbsolutePath());
                        else callback.onException(failure);
                    } finally {
                        callback.onEnd();
                    }
                });
            });
        }
    }
}
