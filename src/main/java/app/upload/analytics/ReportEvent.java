/*
 * Package-private bag of values describing one upload report. It is filled through chained setters
 * that each return this, and read back by ReportFormatter.format, which copies selected values
 * into JSON and hands the whole event to SumoMessages builders. Nothing is validated, so any field
 * not set stays null, false or zero and is written that way wherever the formatter includes it.
 */
package app.upload.analytics;

import com.selrovik.keystone.android.upload.upload.connection.RouteType;
import com.selrovik.keystone.android.upload.upload.enums.DeviceType;

class ReportEvent {
    private String msgId;
    private boolean onWifi;
    private boolean nasEnabled;
    /**
     * Selects which device id format reads: the autobackup id when true, the manual upload id when
     * false; it is also passed to the upload manager section.
     */
    private boolean photoUpload;
    private boolean retry;
    private String sessionToken;
    private String userId;
    private String networkName;
    private RouteType routeType;
    /**
     * Written under the "responseStatus" key when that section is enabled.
     */
    private int uploadStatus;
    private String message;
    /**
     * Feeds both the "app" and the "phone" sections of the formatted report.
     */
    private SystemInfo deviceInfo;
    /**
     * format writes this enum's ordinal as "NASType" and skips the key when it is null, so
     * reordering the enum's constants changes the numbers reported.
     */
    private DeviceType deviceType;
    private int fileCount;
    private int totalFileSize;
    private int retryCount;
    private String extraData;
    /**
     * Serialized as the strings "true" or "false", not as a JSON boolean.
     */
    private boolean foreground;
    /**
     * Written under the "corid" key, not under a key named after the field.
     */
    private String sessionId;
    private ConnectionInfo connectionInfo;

    /**
     * Each setter returns this, so an event can be built in one chain such as new
     * ReportEvent().setMsgId(id).setUserId(user).
     */
    ReportEvent setDeviceInfo(SystemInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        return this;
    }

    ReportEvent setConnectionInfo(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
        return this;
    }

    ReportEvent setForeground(boolean foreground) {
        this.foreground = foreground;
        return this;
    }

    ReportEvent setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    ReportEvent setNetworkName(String networkName) {
        this.networkName = networkName;
        return this;
    }

    ReportEvent setMsgId(String msgId) {
        this.msgId = msgId;
        return this;
    }

    ReportEvent setRouteType(RouteType routeType) {
        this.routeType = routeType;
        return this;
    }

    ReportEvent setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    ReportEvent setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
        return this;
    }

    ReportEvent setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
        return this;
    }

    ReportEvent setFileCount(int fileCount) {
        this.fileCount = fileCount;
        return this;
    }

    ReportEvent setTotalFileSize(int totalFileSize) {
        this.totalFileSize = totalFileSize;
        return this;
    }

    ReportEvent setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    String getSessionId() {
        return sessionId;
    }

    String getMessage() {
        return message;
    }

    SystemInfo getDeviceInfo() {
        return deviceInfo;
    }

    String getExtraData() {
        return extraData;
    }

    ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    DeviceType getDeviceType() {
        return deviceType;
    }

    String getNetworkName() {
        return networkName;
    }

    String getMsgId() {
        return msgId;
    }

    RouteType getRouteType() {
        return routeType;
    }

    int getRetryCount() {
        return retryCount;
    }

    String getSessionToken() {
        return sessionToken;
    }

    int getUploadStatus() {
        return uploadStatus;
    }

    int getFileCount() {
        return fileCount;
    }

    int getTotalFileSize() {
        return totalFileSize;
    }

    String getUserId() {
        return userId;
    }

    boolean isOnWifi() {
        return onWifi;
    }

    boolean isNasEnabled() {
        return nasEnabled;
    }

    boolean isPhotoUpload() {
        return photoUpload;
    }

    boolean isRetry() {
        return retry;
    }

    boolean isForeground() {
        return foreground;
    }

    ReportEvent setOnWifi(boolean onWifi) {
        this.onWifi = onWifi;
        return this;
    }

    ReportEvent setNasEnabled(boolean nasEnabled) {
        this.nasEnabled = nasEnabled;
        return this;
    }

    ReportEvent setPhotoUpload(boolean photoUpload) {
        this.photoUpload = photoUpload;
        return this;
    }

    ReportEvent setRetry(boolean retry) {
        this.retry = retry;
        return this;
    }

    ReportEvent setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    ReportEvent setMessage(String message) {
        this.message = message;
        return this;
    }
}
