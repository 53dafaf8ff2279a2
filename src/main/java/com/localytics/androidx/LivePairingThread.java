/*
 * Talks to the live-logging host over HTTP in two steps: it creates a log session by POSTing the
 * pairing JSON, then polls with a GET to see whether that session was accepted. startPairing
 * stores the step flag, session id and data, then triggers run(), which picks the step from the
 * initiate flag. Each handled outcome reaches the callback as a PairingResult. Its success,
 * pending and initiation flags tell the caller whether the step worked, whether a retry makes
 * sense, and which step produced it. A successful POST keeps the returned session id in sessionId
 * for the later acceptance check.
 */
package com.localytics.androidx;

import android.text.TextUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Live logs pairing thread, responsible for handling the pairing session creation, and the acceptance polling
 */
final class LivePairingThread extends UploadThread {
    /**
     * Chooses the step run() performs: true posts a new log session, false checks whether
     * sessionId has been accepted.
     */
    private boolean initiate;

    /**
     * Session id used by the acceptance check. startPairing replaces it, and so does the id
     * returned from a successful initiation, which may be empty when the response carries no id.
     */
    private String sessionId;

    /**
     * Optional value sent as the x-pairing-source header, and only on the initiation request.
     */
    private String pairingSource;

    private JSONObject pairingData;

    /**
     * Receives a PairingResult for every outcome except unexpected status codes, which are only
     * logged.
     */
    private final Callback2<PairingResult> callback;

    /**
     * Set by run(), so that later startPairing calls know start() has already been called.
     */
    private boolean started;

    /**
     * Creates a Live Pairing Thread.
     *
     * @param storage   the analytics storage
     * @param p         persistence
     * @param logger    the logger
     * @param callback  callback to handle results
     */
    LivePairingThread(LocalyticsStorage storage, Persistence p, Logger logger, Callback2<PairingResult> callback) {
        // No app key is passed here; both requests read it through getAppKey().
        super(null, storage, p, logger);
        this.initiate = true;
        this.callback = callback;
        this.started = false;
    }

    /**
     * Attempts to create a Loguana log session.
     */
    private void initiatePairing() {
        // Without pairing data there is no body to post, so no request is made and the caller gets
        // a failed, non-pending initiation result.
        if (this.pairingData == null) {
            this.logger.log(Logger.LogLevel.DEBUG, "Pairing data was null - dropping request");
            this.callback.onResult(new PairingResult(false, false, true));
            return;
        }

        // Request URL
        String baseUrl = LocalyticsConfiguration.getInstance().getLiveLoggingHost();
        String installKey = storage.getInstallId();
        String appKey = getAppKey();
        // The trailing %s is empty here and is "/" + sessionId in the acceptance check, so both
        // steps share one path template.
        final String url = String.format(ApiEndpoints.getProtocol() + "%s/v1/live-device-logging/apps/%s/installs/%s/log-sessions%s",
            baseUrl, appKey, installKey, "");

        HttpURLConnection urlConnection = null;
        try {
            // The body is encoded once so that its byte length can fix the streaming length below.
            final byte[] sendData = this.pairingData.toString().getBytes("UTF-8");
            final Proxy proxy = storage.getProxy();
            urlConnection = createConnection(new URL(url), proxy, logger);
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept-Encoding", "");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // Upload time in whole seconds, for example 1,500 ms becomes 1.5, and Math.round gives
            // 2.
            urlConnection.setRequestProperty("x-upload-time", Long.toString(Math.round(storage.getCurrentTimeMillis() / 1000.0)));
            urlConnection.setRequestProperty("x-install-id", installKey);
            urlConnection.setRequestProperty("x-app-id", appKey);
            urlConnection.setRequestProperty("x-client-version", ApiEndpoints.CLIENT_VERSION);
            urlConnection.setRequestProperty("x-app-version", AppResources.getAppVersion(storage.getContext()));
            if (this.pairingSource != null) {
                urlConnection.setRequestProperty("x-pairing-source", this.pairingSource);
            }
            urlConnection.setFixedLengthStreamingMode(sendData.length);

            // Execute the request
            OutputStream out = null;
            try {
                out = urlConnection.getOutputStream();
                out.write(sendData);
            } finally {
                DeepLinkRouter.flushQuietly(out, logger);
                DeepLinkRouter.closeQuietly(out, logger);
            }

            // Check response code, read session ID if exists
            final int response = urlConnection.getResponseCode();
            // Any 2xx code counts as created. The id and duration are read from responseString,
            // which readResponse fills.
            if (response >= 200 && response <= 299) {
                readResponse(urlConnection.getInputStream());
                final JSONObject responseJSON = new JSONObject(responseString);
                final long duration = responseJSON.optLong("duration_millis", -1);
                // This is an expiry time, not a duration. With a current time of 1,000,000 ms and
                // a duration_millis of 600,000, the result is 1,600,000. A missing duration gives
                // the current time minus 1.
                final long timeDiff = storage.getCurrentTimeMillis() + duration;
                final String id = responseJSON.optString("id");
                // Stored so a later check can poll this session. optString gives an empty string
                // when id is absent, and the check then rejects it.
                this.sessionId = id;
                this.callback.onResult(new PairingResult(true, false, true, timeDiff, id));
            } else if (response >= 500 && response <= 599) {
                this.callback.onResult(new PairingResult(false, true, true));
            } else if (response >= 400 && response <= 499) {
                this.callback.onResult(new PairingResult(false, false, true));
            } else {
                // Codes such as 1xx or 3xx reach no callback at all.
                this.logger.log(Logger.LogLevel.DEBUG, "Found unexpected status code from Loguana pairing initiation " + response);
            }
        } catch (Exception e) {
            // This covers encoding, connection, I/O and JSON parse errors alike.
            this.logger.logException(Logger.LogLevel.ERROR, "Failed to make request for Loguana pairing initiation", e);
            this.callback.onResult(new PairingResult(false, false, true));
        } finally {
            // Disconnect runs on every path once a connection has been created.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Asks Loguana whether the log session has been accepted on the dashboard.
     */
    private void checkPairingAcceptance() {
        // TextUtils.isEmpty treats null and empty ids alike, so an initiation that returned no id
        // ends here with a failed, non-initiation result.
        if (TextUtils.isEmpty(this.sessionId)) {
            this.logger.log(Logger.LogLevel.DEBUG, "Session id was null, failing to pair to live logs backend.");
            this.callback.onResult(new PairingResult(false, false, false));
            return;
        }

        // Request URL
        String baseUrl = LocalyticsConfiguration.getInstance().getLiveLoggingHost();
        String installKey = storage.getInstallId();
        final String url = String.format(ApiEndpoints.getProtocol() + "%s/v1/live-device-logging/apps/%s/installs/%s/log-sessions%s",
            baseUrl, getAppKey(), installKey, "/" + this.sessionId);

        HttpURLConnection urlConnection = null;
        try {
            final Proxy proxy = storage.getProxy();
            urlConnection = createConnection(new URL(url), proxy, logger);
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);
            // A plain request with no body; no method is set, so the connection uses its default
            // GET.
            urlConnection.setDoOutput(false);
            urlConnection.setRequestProperty("Accept-Encoding", "");
            urlConnection.setRequestProperty("x-upload-time", Long.toString(Math.round(storage.getCurrentTimeMillis() / 1000.0)));
            urlConnection.setRequestProperty("x-install-id", installKey);
            urlConnection.setRequestProperty("x-app-id", getAppKey());
            urlConnection.setRequestProperty("x-client-version", ApiEndpoints.CLIENT_VERSION);
            urlConnection.setRequestProperty("x-app-version", AppResources.getAppVersion(storage.getContext()));

            // Check response code, 200 means the pairing was accepted
            int response = urlConnection.getResponseCode();
            // Only exactly 200 means the session was accepted on the dashboard.
            if (response == 200) {
                // Accept-Encoding is sent empty, so a gzip or x-gzip body is unwrapped here by
                // hand before it is read.
                if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))
                                || "x-gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                    readResponse(new GZIPInputStream(urlConnection.getInputStream()));
                } else {
                    readResponse(urlConnection.getInputStream());
                }
                final JSONObject responseJSON = new JSONObject(responseString);
                final long duration = responseJSON.optLong("duration_millis", -1);
                final long timeDiff = storage.getCurrentTimeMillis() + duration;
                final String id = responseJSON.optString("id");
                // Here initiation is false, which marks this as the result of the acceptance step;
                // the expiry is computed as in initiatePairing.
                this.callback.onResult(new PairingResult(true, false, false, timeDiff, id));
            } else if (response > 200 && response <= 299) {
                this.logger.log(Logger.LogLevel.INFO, "Pairing not yet accepted on dashboard");
                this.callback.onResult(new PairingResult(true, true, false, -1, this.sessionId));
            } else if (response == 403 || response == 404) {
                this.callback.onResult(new PairingResult(true, false, false));
            } else if (response >= 500 && response <= 599) {
                // Server errors keep the session id and are marked pending so that polling can be
                // retried.
                this.callback.onResult(new PairingResult(false, true, false, -1, this.sessionId));
            } else if (response >= 400 && response <= 499) {
                this.callback.onResult(new PairingResult(false, false, false));
            } else {
                this.logger.log(Logger.LogLevel.DEBUG, "Found unexpected status code from Loguana pairing request " + response);
            }
        } catch (Exception e) {
            // Any failure, including an unparsable response body, is reported as a failed
            // acceptance check.
            this.logger.logException(Logger.LogLevel.ERROR, "Failed to make request for Loguana pairing acceptance", e);
            this.callback.onResult(new PairingResult(false, false, false));
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Runs the pairing request, starting the thread on first use.
     *
     * @param initiate      if should initiate pairing
     * @param sessionId     the session id if exists, otherwise null
     * @param pairingData   the data required to initialize pairing on the log session
     */
    void startPairing(boolean initiate, String sessionId, JSONObject pairingData) {
        // All three values are replaced on each call. A check may pass null pairingData because
        // that step never reads it, and an initiation may pass a null sessionId because a success
        // overwrites it.
        this.initiate = initiate;
        this.sessionId = sessionId;
        this.pairingData = pairingData;

        // The first call uses start(); later calls run the step directly on the calling thread
        // instead of calling start() again.
        if (this.started) {
            this.run();
        } else {
            this.start();
        }
    }

    @Override
	public void run() {
        this.started = true;
        if (this.initiate) {
            this.initiatePairing();
        } else {
            this.checkPairingAcceptance();
        }
	}

    @Override
    int uploadData() {
        // Requests are sent from run(), so this returns 0, the same value LogUploadThread returns
        // when nothing was uploaded.
        return 0;
    }

    void setPairingSource(String s) {
        this.pairingSource = s;
    }

    /**
     * Outcome of one pairing step: success, pending (worth retrying), and initiation (which step
     * ran).
     */
    class PairingResult {

        private final boolean success;
        private final boolean pending;
        private final boolean initiation;
        private final long durationMillis;
        /**
         * Session id from the response or from sessionId, or empty when none applies.
         */
        private String id;

        private PairingResult(boolean success, boolean pending, boolean initiation) {
            // Results without a session carry -1 and an empty id.
            this(success, pending, initiation, -1, "");
        }

        private PairingResult(boolean success, boolean pending, boolean initiation, long durationMillis, String id) {
            this.success = success;
            this.pending = pending;
            this.initiation = initiation;
            this.durationMillis = durationMillis;
            this.id = id;
        }

        /**
         * When it will expire in milliseconds from epoch, -1 if not paired
         * @return  the date for expiration
         */
        public long getDurationMillis() {
            return this.durationMillis;
        }

        public String getId() {
            return this.id;
        }

        boolean isSuccess() {
            return this.success;
        }

        boolean isPending() {
            return this.pending;
        }

        boolean isInitiation() {
            return this.initiation;
        }
    }
}
