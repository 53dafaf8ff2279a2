/*
 * Sends one batch of live device logs as a gzip-compressed JSON POST and reports the HTTP status
 * through a callback. uploadData compresses the payload and builds the URL from the live-logging
 * host, app key, install id and log session id. It then sets headers, writes the body and sorts
 * the response code into branches. Each status reaches the callback as an UploadResponse carrying
 * the request id. Only codes outside 400–599 also carry a body and set success. I/O exceptions
 * skip the callback and make uploadData return 0.
 */
package com.localytics.androidx;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class LiveLogUploader extends UploadThread {

    private final int requestId;
    private final String logPayload;
    private String logSessionId;
    private Callback2<UploadResponse> resultCallback;

    LiveLogUploader(final LocalyticsStorage storage,
                    final String logSessionId,
                    final Pair<Integer, String> uploadData,
                    final Persistence persistence,
                    final Logger logger,
                    final Callback2<UploadResponse> resultCallback) {
        super(null, storage, persistence, logger);
        // The pair's first value is the request id echoed in every UploadResponse and return
        // value; the second is the raw log text.
        this.requestId = uploadData.first;
        this.logPayload = uploadData.second;
        this.logSessionId = logSessionId;
        this.resultCallback = resultCallback;
    }

    @Override
    int uploadData() {
        OutputStream out = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        // Starts empty so that, if gzipping fails, the POST still goes out with a zero-length body
        // instead of aborting.
        byte[] data = new byte[0];
        GZIPOutputStream gzipOut = null;
        try {
            // Compress using gzip
            try {
                byte[] uncompressedData = logPayload.getBytes("UTF-8");
                ByteArrayOutputStream baos = new ByteArrayOutputStream(uncompressedData.length);
                gzipOut = new GZIPOutputStream(baos);
                gzipOut.write(uncompressedData);
                gzipOut.finish();
                // The bytes are taken after finish() so the gzip trailer is included.
                data = baos.toByteArray();
            } catch (final Exception e) {
                logger.log(Logger.LogLevel.ERROR, "Failed to gzip logging data", e);
            }
        } finally {
            DeepLinkRouter.closeQuietly(gzipOut, logger);
        }
        final String baseUrl = LocalyticsConfiguration.getInstance().getLiveLoggingHost();
        final String appId = getAppKey();
        final String installId = storage.getInstallId();
        final String url = String.format(ApiEndpoints.getProtocol() + "%s/v1/live-device-logging/apps/%s/installs/%s/log-sessions/%s/logs", baseUrl, appId, installId, logSessionId);

        try {
            final Proxy proxy = storage.getProxy();
            final URL u = new URL(url);
            conn = UploadThread.createConnection(u, proxy, logger);
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Content-Encoding", "gzip");
            // Milliseconds are turned into rounded whole seconds, e.g. 1500 becomes 2 and 1499
            // becomes 1.
            conn.setRequestProperty("x-upload-time", Long.toString(Math.round(storage.getCurrentTimeMillis() / 1000.0)));
            conn.setRequestProperty("x-install-id", installId);
            conn.setRequestProperty("x-app-id", appId);
            conn.setRequestProperty("x-client-version", ApiEndpoints.CLIENT_VERSION);
            conn.setRequestProperty("x-app-version", AppResources.getAppVersion(storage.getContext()));
            // The declared length must match the bytes written below, so it is taken from the
            // compressed data, not the payload.
            conn.setFixedLengthStreamingMode(data.length);

            try {
                out = conn.getOutputStream();
                out.write(data);
            } finally {
                // Flushes before closing so the whole body is sent, even if write threw.
                DeepLinkRouter.flushQuietly(out, logger);
                DeepLinkRouter.closeQuietly(out, logger);
            }

            final int responseCode = conn.getResponseCode();
            // The order of branches matters. 429, 400 and 5xx report and then fall through to
            // return 0. 403 and every other 4xx return requestId, so 404 yields requestId but 400
            // yields 0.
            if (responseCode == 429) {
                resultCallback.onResult(new UploadResponse(responseCode, null, requestId));
            } else if (responseCode == 403 ) {
                resultCallback.onResult(new UploadResponse(responseCode, null, requestId));
                return requestId;
            } else if (responseCode == 400) {
                resultCallback.onResult(new UploadResponse(responseCode, null, requestId));
            } else if (responseCode >= 400 && responseCode <= 499) {
                resultCallback.onResult(new UploadResponse(responseCode, null, requestId));
                return requestId;
            } else if (responseCode >= 500 && responseCode <= 599) {
                resultCallback.onResult(new UploadResponse(responseCode, null, requestId));
            } else {
                in = conn.getInputStream();
                // Decompresses only when the reply is marked gzip or x-gzip; otherwise the stream
                // is read as is.
                if ("gzip".equals(conn.getHeaderField("Content-Encoding")) || "x-gzip".equals(conn.getHeaderField("Content-Encoding"))) {
                    readResponse(new GZIPInputStream(in));
                } else {
                    readResponse(in);
                }
                // responseString is the inherited field read after readResponse consumes the
                // stream.
                resultCallback.onResult(new UploadResponse(responseCode, responseString, requestId));
                success = true;
                return requestId;
            }
        } catch (final EOFException e) {
            // Ignore
        } catch (final HttpRetryException e) {
            // Ignore
        } catch (final MalformedURLException e) {
            // Ignore
        } catch (final IOException e) {
            // Ignore
        } finally {
            // Runs on every path, including early returns and exceptions.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return 0;
    }


    @Override
    public void run() {
        // The request id or 0 from uploadData() is discarded here.
        uploadData();
    }

    /**
     * Body is null for every status except the codes outside 400–599.
     */
    class UploadResponse {
        private int responseCode;
        private String body;
        private int requestId;

        UploadResponse(final int responseCode, final String body, final int requestId) {
            this.responseCode = responseCode;
            this.body = body;
            this.requestId = requestId;
        }

        String getBody() {
            return body;
        }

        int getRequestId() {
            return requestId;
        }

        int getResponseCode() {
            return responseCode;
        }
    }
}
