// Stand-in for the Localytics SDK's upload thread base (the SDK is not served): it opens the
// connections of the in-tree upload threads, sends a body (a GET when there is none), reads the
// response and runs the subclass's uploadData() on the thread. Called members only.
package com.localytics.androidx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

abstract class UploadThread extends Thread {

    private final String appKey;
    final LocalyticsStorage storage;
    final Logger logger;
    boolean success;
    String responseString;

    UploadThread(String appKey, LocalyticsStorage storage, Persistence persistence, Logger logger) {
        this.appKey = appKey;
        this.storage = storage;
        this.logger = logger;
    }

    /** Uploads what the thread holds; returns the id of what was sent, 0 for nothing. */
    abstract int uploadData();

    @Override
    public void run() {
        uploadData();
    }

    /** The key given, or the stored app key when none was. */
    String getAppKey() {
        return appKey != null ? appKey : storage.getAppKey();
    }

    static HttpURLConnection createConnection(URL url, Proxy proxy, Logger logger) throws IOException {
        return (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
    }

    void readResponse(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        responseString = bytes.toString("UTF-8");
    }

    boolean upload(UploadType type, String url, String body) {
        HttpURLConnection connection = null;
        success = false;
        try {
            connection = createConnection(new URL(url), storage.getProxy(), logger);
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            if (data.length > 0) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
            }
            int code = connection.getResponseCode();
            if (code >= 200 && code <= 299) {
                readResponse(connection.getInputStream());
                success = true;
            } else {
                logger.log(Logger.LogLevel.WARN, type + " upload answered " + code);
            }
        } catch (IOException e) {
            logger.logException(Logger.LogLevel.ERROR, type + " upload failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return success;
    }
}
