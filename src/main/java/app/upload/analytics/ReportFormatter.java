/*
 * Turns a ReportEvent into a JSON string whose keys are chosen by boolean switches. Six switches
 * start on; the with* presets only ever turn further switches on and each returns this, so a
 * caller builds a formatter, applies one or more presets and then calls format, getting the union
 * of everything enabled. format reads values from the event, from AutoSettingsPrefs and from the
 * SumoLogs and SumoMessages helpers, and stops adding keys at the first exception.
 */
package app.upload.analytics;

import android.content.Context;

import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs;

import logging.Logger;

import org.json.JSONObject;

public class ReportFormatter {
    /**
     * The six switches initialized true form a base that no preset turns off.
     */
    private boolean includeMsgId = true;
    /**
     * Controls the "network" key built by SumoMessages.buildNetworkFromLog; includeNetwork, below,
     * controls the "phone" key instead.
     */
    private boolean includeNetworkFlag = true;
    private boolean includeTimestamp = true;
    private boolean includeSession = true;
    private boolean includeUserId = true;
    private boolean includeAppStatus = true;
    private boolean includeAppStatusFlag;
    private boolean includeCorid;
    private boolean includeCounts;
    private boolean includeDevice;
    private boolean includeFile;
    private boolean includeMessage;
    private boolean includeNasType;
    private boolean includeNetwork;
    private boolean includeResponseStatus;
    private boolean includeUploadManager;
    private boolean includeForeground;
    private boolean includeExtra;

    ReportFormatter() {
    }

    /**
     * For example new ReportFormatter().withMessageOnly() yields msgid, timestamp, session,
     * userId, app and network from the base switches, plus message and phone.
     */
    public String format(ReportEvent event, Context context) {
        JSONObject json = new JSONObject();
        // Resolved before the try block and used only by the "device" section; which preference is
        // read depends on the event's photoUpload flag.
        String deviceId = event.isPhotoUpload()
                ? AutoSettingsPrefs.INSTANCE.getAutobackupDeviceId(context)
                : AutoSettingsPrefs.INSTANCE.getManualUploadDeviceId(context);

        // All puts share one try: if any builder or put throws, the keys already added stay, later
        // ones are dropped, an error is logged and the partial object is still returned.
        try {
            if (includeMsgId) {
                json.put("msgid", event.getMsgId());
            }
            if (includeTimestamp) {
                json.put("timestamp", SumoLogs.formatTimestamp(0L));
            }
            if (includeSession) {
                json.put("session", event.getSessionToken());
            }
            if (includeUserId) {
                json.put("userId", SumoLogs.hashWithPipHash(context, event.getUserId()));
            }
            if (includeAppStatus) {
                json.put("app", SumoMessages.buildAppInfo(event.getDeviceInfo(), context));
            }
            if (includeAppStatusFlag) {
                json.put("appStatus", SumoMessages.buildAppStatus(event));
            }
            if (includeCorid) {
                json.put("corid", event.getSessionId());
            }
            if (includeCounts) {
                json.put("counts", SumoMessages.buildCountsFromLog(event));
            }
            if (includeDevice) {
                json.put("device", SumoMessages.buildDeviceInfo(context, deviceId));
            }
            if (includeFile) {
                json.put("file", SumoMessages.buildFileInfo(context, event));
            }
            if (includeMessage) {
                json.put("message", event.getMessage());
            }
            // Requires a non-null device type as well as the switch, since ordinal() is called on
            // it.
            if (includeNasType && event.getDeviceType() != null) {
                json.put("NASType", event.getDeviceType().ordinal());
            }
            if (includeNetworkFlag) {
                json.put("network", SumoMessages.buildNetworkFromLog(event));
            }
            if (includeNetwork) {
                json.put("phone", SumoMessages.buildPhoneInfo(context, event.getDeviceInfo()));
            }
            if (includeResponseStatus) {
                json.put("responseStatus", event.getUploadStatus());
            }
            if (includeUploadManager) {
                json.put("uploadManager", SumoMessages.buildUploadManagerInfo(event.isPhotoUpload(), context));
            }
            if (includeExtra) {
                json.put("extra", event.getExtraData());
            }
            if (includeForeground) {
                json.put("foreground", event.isForeground() ? "true" : "false");
            }
        } catch (Exception e) {
            Logger.error("Cannot create Generic sumo logs: " + e.getMessage());
        }
        return json.toString();
    }

    /**
     * Returns the formatter unchanged, so only the six base sections are written.
     */
    ReportFormatter withDefaults() {
        return this;
    }

    /**
     * Enables every optional section except "appStatus" and "extra".
     */
    ReportFormatter withFullFields() {
        this.includeForeground = true;
        this.includeCorid = true;
        this.includeCounts = true;
        this.includeDevice = true;
        this.includeFile = true;
        this.includeMessage = true;
        this.includeNasType = true;
        this.includeNetwork = true;
        this.includeResponseStatus = true;
        this.includeUploadManager = true;
        return this;
    }

    /**
     * Same as withFullFields without message, NASType, phone and responseStatus.
     */
    ReportFormatter withLightFields() {
        this.includeCorid = true;
        this.includeCounts = true;
        this.includeForeground = true;
        this.includeDevice = true;
        this.includeFile = true;
        this.includeUploadManager = true;
        return this;
    }

    /**
     * The only preset that enables "extra"; it matches withFullFields with "extra" in place of
     * "uploadManager".
     */
    ReportFormatter withExtraFields() {
        this.includeForeground = true;
        this.includeCorid = true;
        this.includeCounts = true;
        this.includeDevice = true;
        this.includeFile = true;
        this.includeNasType = true;
        this.includeNetwork = true;
        this.includeResponseStatus = true;
        this.includeMessage = true;
        this.includeExtra = true;
        return this;
    }

    /**
     * The only preset that enables "appStatus", which SumoMessages.buildAppStatus builds from the
     * whole event.
     */
    ReportFormatter withDeviceFields() {
        this.includeForeground = true;
        this.includeDevice = true;
        this.includeNetwork = true;
        this.includeNasType = true;
        this.includeAppStatusFlag = true;
        this.includeMessage = true;
        return this;
    }

    ReportFormatter withMessageOnly() {
        this.includeNetwork = true;
        this.includeMessage = true;
        return this;
    }

    ReportFormatter withResponseFields() {
        this.includeForeground = true;
        this.includeCorid = true;
        this.includeMessage = true;
        this.includeResponseStatus = true;
        return this;
    }

    /**
     * Differs from withNetworkFields by adding the "phone" section and leaving out "corid".
     */
    ReportFormatter withFileFields() {
        this.includeForeground = true;
        this.includeDevice = true;
        this.includeNetwork = true;
        this.includeCounts = true;
        this.includeFile = true;
        this.includeMessage = true;
        return this;
    }

    /**
     * Enables foreground, corid, device, counts, file and message; withPhoneFields is the same set
     * without foreground, and withUploadManagerFields adds responseStatus and uploadManager.
     */
    ReportFormatter withNetworkFields() {
        this.includeForeground = true;
        this.includeCorid = true;
        this.includeDevice = true;
        this.includeCounts = true;
        this.includeFile = true;
        this.includeMessage = true;
        return this;
    }

    ReportFormatter withPhoneFields() {
        this.includeCorid = true;
        this.includeDevice = true;
        this.includeCounts = true;
        this.includeFile = true;
        this.includeMessage = true;
        return this;
    }

    ReportFormatter withUploadManagerFields() {
        this.includeForeground = true;
        this.includeCorid = true;
        this.includeDevice = true;
        this.includeCounts = true;
        this.includeFile = true;
        this.includeMessage = true;
        this.includeResponseStatus = true;
        this.includeUploadManager = true;
        return this;
    }
}
