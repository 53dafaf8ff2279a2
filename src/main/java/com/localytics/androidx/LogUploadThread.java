/*
 * Uploads buffered log messages to the analytics host as one newline-separated body, and reports
 * the highest message key when the upload succeeds.
 */
package com.localytics.androidx;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

final class LogUploadThread extends UploadThread {

    /**
     * Messages keyed by an integer; TreeMap ordering means the values are joined in ascending key
     * order.
     */
    final TreeMap<Integer, Object> messages;

    LogUploadThread(final TreeMap<Integer, Object> messages, final String appKey, final LocalyticsStorage storage, final Persistence p, final Logger logger) {
        super(appKey, storage, p, logger);
        this.messages = messages;
    }

    /**
     * Uploads the messages, one per line.
     *
     * @return the key of the last message if the upload succeeded, otherwise 0
     */
    @Override
    int uploadData() {
        try {
            // if there are no logs return
            if (this.messages.isEmpty()) {
                return 0;
            }

            final Iterator<Map.Entry<Integer, Object>> iterator = this.messages.entrySet().iterator();
            final StringBuilder sb = new StringBuilder();
            final String appKey = this.getAppKey();

            // build log message string
            while (iterator.hasNext()) {
                // Each value is appended through its string form and followed by a newline, so
                // {3:"a", 7:"b"} gives "a\nb\n".
                sb.append(iterator.next().getValue());
                sb.append('\n');
            }

            final String baseUrl = LocalyticsConfiguration.getInstance().getAnalyticsHost();
            final String url = ApiEndpoints.getProtocol() + String.format("%s/api/v4/applications/%s/uploads", baseUrl, appKey);

            // attempt to upload
            if (upload(UploadType.ANALYTICS, url, sb.toString())) {
                // lastKey is the highest key, 7 in the example above. An empty map has already
                // returned, so lastKey cannot throw here.
                return this.messages.lastKey();
            }
        } catch (Exception e) {
            // Any exception is logged and falls through to 0, the same result as a failed upload.
            this.logger.logException(Logger.LogLevel.ERROR, "Exception while uploading data", e);
        }
        return 0;
    }
}
