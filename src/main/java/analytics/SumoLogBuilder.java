/*
 * Builds one JSON log line from a LogInfo and chooses which keys to emit through a set of flags.
 * Six flags are fixed on, so msgid, timestamp, session, userId, app and network appear in every
 * line. The with methods only switch more flags on and return the same builder, so chained calls
 * add up and the choices stay on a reused instance. toJsonString then reads the flags in a fixed
 * order and returns the JSON text.
 */
package analytics;

import android.content.Context;

import com.selrovik.keystone.android.upload.model.AutoSettingsStore;

import logging.Logger;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class SumoLogBuilder {
    /**
     * These are fixed at true and no method changes them.
     */
    private final boolean includeAppInfo = true;
    private final boolean includeMsgId = true;
    private final boolean includeNetwork = true;
    private final boolean includeSession = true;
    private final boolean includeTimestamp = true;
    private final boolean includeUserId = true;

    /**
     * These start off. Each preset below sets some of them to true, and no method sets any back to
     * false.
     */
    private boolean includeAppStatus = false;
    private boolean includeCorId = false;
    private boolean includeCounts = false;
    private boolean includeDevice = false;
    private boolean includeFile = false;
    private boolean includeForeground = false;
    private boolean includeMessage = false;
    private boolean includeNasType = false;
    private boolean includePhone = false;
    private boolean includeResponseStatus = false;
    private boolean includeRetryInfo = false;
    private boolean includeUploadManager = false;

    /**
     * Leaves every optional flag as it was, so a new builder writes only the six fixed keys.
     */
    public final SumoLogBuilder withBase() {
        // Only the fields that are always included
        return this;
    }

    public final SumoLogBuilder withBasicInfo() {
        this.includeCorId = true;
        this.includeCounts = true;
        this.includeDevice = true;
        this.includeFile = true;
        this.includeMessage = true;
        return this;
    }

    /**
     * Sets the same flags as withUploadManager except message and response status.
     */
    public final SumoLogBuilder withStorageDetails() {
        this.includeCorId = true;
        this.includeCounts = true;
        this.includeDevice = true;
        this.includeFile = true;
        this.includeUploadManager = true;
        this.includeForeground = true;

        return this;
    }

    /**
     * Sets phone but not corId, unlike withExtended and withFullDetails.
     */
    public final SumoLogBuilder withDeviceInfo() {
        this.includeCounts = true;
        this.includeDevice = true;
        this.includeFile = true;
        this.includeMessage = true;
        this.includePhone = true;
        this.includeForeground = true;
        return this;
    }

    /**
     * This is the only preset that sets the retry flag.
     */
    public final SumoLogBuilder withExtended() {
        this.includeCorId = true;
        this.includeCounts = true;
        this.includeDevice = true;
        this.includeFile = true;
        this.includeMessage = true;
        this.includeNasType = true;
        this.includePhone = true;
        this.includeResponseStatus = true;
        this.includeRetryInfo = true;
        this.includeForeground = true;
        return this;
    }

    /**
     * Sets the same flags as withExtended, except that it sets uploadManager instead of the retry
     * flag.
     */
    public final SumoLogBuilder withFullDetails() {
        this.includeCorId = true;
        this.includeCounts = true;
        this.includeDevice = true;
        this.includeFile = true;
        this.includeMessage = true;
        this.includeNasType = true;
        this.includePhone = true;
        this.includeResponseStatus = true;
        this.includeUploadManager = true;
        this.includeForeground = true;
        return this;
    }

    /**
     * Adds only message and phone, so it can be chained onto another preset to extend it.
     */
    public final SumoLogBuilder withMessageAndPhone() {
        this.includeMessage = true;
        this.includePhone = true;
        return this;
    }

    /**
     * Sets the same flags as withBasicInfo plus foreground.
     */
    public final SumoLogBuilder withNetwork() {
        this.includeCorId = true;
        this.includeCounts = true;
        this.includeDevice = true;
        this.includeFile = true;
        this.includeMessage = true;
        this.includeForeground = true;
        return this;
    }

    /**
     * This is the only preset that turns on appStatus.
     */
    public final SumoLogBuilder withNetworkInfo() {
        this.includeDevice = true;
        this.includePhone = true;
        this.includeAppStatus = true;
        this.includeNasType = true;
        this.includeMessage = true;
        this.includeForeground = true;
        return this;
    }

    public final SumoLogBuilder withResponse() {
        this.includeCorId = true;
        this.includeMessage = true;
        this.includeResponseStatus = true;
        this.includeForeground = true;
        return this;
    }

    /**
     * Sets the withStorageDetails flags plus message and response status.
     */
    public final SumoLogBuilder withUploadManager() {
        this.includeCorId = true;
        this.includeCounts = true;
        this.includeDevice = true;
        this.includeFile = true;
        this.includeMessage = true;
        this.includeResponseStatus = true;
        this.includeUploadManager = true;
        this.includeForeground = true;

        return this;
    }

    /**
     * Writes one key for each enabled flag, in the order below. Nested values come from the
     * AnalyticsUtil helpers, and the userId goes through Analytics.hashMessage instead of being
     * written as it is. Both arguments must be non-null.
     */
    public final String toJsonString(LogInfo logInfo, Context context) {
        Intrinsics.checkNotNullParameter(logInfo, "logInfo");
        Intrinsics.checkNotNullParameter(context, "context");

        JSONObject log = new JSONObject();
        // Any exception skips the remaining puts. It is logged, and the keys written so far are
        // still returned, so a failure gives a partial object rather than an error.
        try {
            if (this.includeMsgId) {
                log.put("msgid", logInfo.getOperation());
            }
            if (this.includeTimestamp) {
                log.put("timestamp", Analytics.INSTANCE.formatTimestamp(0L));
            }
            if (this.includeSession) {
                log.put("session", logInfo.getSessionId());
            }
            if (this.includeUserId) {
                log.put("userId", Analytics.INSTANCE.hashMessage(context, logInfo.getUserId()));
            }

            if (this.includeAppInfo) {
                log.put("app", AnalyticsUtil.INSTANCE.createAppInfo(logInfo.getDeviceInfoObject(), context));
            }
            if (this.includeAppStatus) {
                log.put("appStatus", AnalyticsUtil.INSTANCE.createAppStatus(logInfo));
            }
            if (this.includeCorId) {
                log.put("corid", logInfo.getCorId());
            }
            if (this.includeCounts) {
                log.put("counts", AnalyticsUtil.INSTANCE.createCountsLog(logInfo));
            }
            if (this.includeDevice) {
                String deviceId = null;
                // Auto-upload jobs and manual uploads read their device ID from different settings
                if (logInfo.isAutoUploadJob()) {
                    deviceId = AutoSettingsStore.INSTANCE.getAutobackupDeviceId(context);
                } else {
                    deviceId = AutoSettingsStore.INSTANCE.getManualUploadDeviceId(context);
                }

                log.put("device", AnalyticsUtil.INSTANCE.createDeviceInfo(context, deviceId));
            }
            if (this.includeFile) {
                // File details are built from the whole LogInfo, not only from its fileInfo field.
                log.put("file", AnalyticsUtil.INSTANCE.createFileInfo(context,logInfo));
            }
            if (this.includeMessage) {
                log.put("message", logInfo.getDetail());
            }
            // NASType is written as the enum's ordinal. It is left out when the entry has no NAS
            // type, even with the flag on.
            if (this.includeNasType && logInfo.getNasType() != null) {
                log.put("NASType", logInfo.getNasType().ordinal());
            }
            if (this.includeNetwork) {
                log.put("network", AnalyticsUtil.INSTANCE.createNetworkLog(logInfo));
            }
            if (this.includePhone) {
                log.put("phone", AnalyticsUtil.INSTANCE.createPhoneInfo(context, logInfo.getDeviceInfoObject()));
            }
            if (this.includeResponseStatus) {
                // Written as the raw integer statusCode.
                log.put("responseStatus", logInfo.getStatusCode());
            }
            if (this.includeUploadManager) {
                log.put("uploadManager", AnalyticsUtil.INSTANCE.createUploadManagerInfo(logInfo.isAutoUploadJob(), context));
            }
            if (this.includeForeground) {
                // Written as the string "true" or "false", not as a JSON boolean.
                log.put("foreground", logInfo.isForeground() ? "true" : "false");
            }

        } catch (Exception e) {
            Logger.INSTANCE.error("Cannot create Generic sumo logs: " + e.getMessage());
        }

        // The non-null check matches the method's declared non-null String return.
        String logString = log.toString();
        Intrinsics.checkNotNullExpressionValue(logString, "log.toString()");
        return logString;
    }

}
