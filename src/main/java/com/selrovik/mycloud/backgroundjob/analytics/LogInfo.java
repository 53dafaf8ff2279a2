/*
 * Mutable record of one analytics event whose setters return this, so AnalyticsUtil can fill it in
 * a single chain. MyCloudAnalytics then reads it through the getters to build JSON. No value is
 * validated, and anything never set stays null, zero or false.
 */
package com.selrovik.mycloud.backgroundjob.analytics;

import com.selrovik.mycloud.backgroundjob.upload.NasType;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.connection.RouteType;

class LogInfo {

    private String userId;
    private String operation;
    private String detail;
    /**
     * The meaning of this count depends on isAutoUploadJob; AnalyticsUtil.setCounts chooses the
     * pending and total sources for each mode.
     */
    private int uploadPending;
    private int uploadTotal;
    private boolean authDetails;
    /**
     * The JSON builder calls getName on this value. If it is null, the JSON stops at the network
     * section and later sections are missing.
     */
    private RouteType routeType;
    private boolean cellularUpload;
    private boolean autoBackup;
    /**
     * This flag selects the count sources in setCounts, so it has to be set before that runs.
     */
    private boolean isAutoUploadJob;
    private String networkType;
    /**
     * The JSON builder reads this field by field without null checks, so callers pass an empty
     * FileInfo rather than null.
     */
    private FileInfo fileInfo;
    private String corId;
    private String sessionId;
    private DeviceInfoObject deviceInfo;
    /**
     * For manual uploads this value is copied into uploadTotal.
     */
    private int sessionCount;
    /**
     * A null value leaves the NASType key out of the JSON. Otherwise the enum ordinal is logged,
     * so reordering the enum constants changes the logged values.
     */
    private NasType nasType;

    String getUserId() {
        return userId;
    }

    LogInfo setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    String getOperation() {
        return operation;
    }

    LogInfo setOperation(String operation) {
        this.operation = operation;
        return this;
    }

    String getDetail() {
        return detail;
    }

    LogInfo setDetail(String detail) {
        this.detail = detail;
        return this;
    }

    int getUploadPending() {
        return uploadPending;
    }

    LogInfo setUploadPending(int uploadPending) {
        this.uploadPending = uploadPending;
        return this;
    }

    boolean isAuthDetails() {
        return authDetails;
    }

    LogInfo setAuthDetails(boolean authDetails) {
        this.authDetails = authDetails;
        return this;
    }

    RouteType getRouteType() {
        return routeType;
    }

    LogInfo setRouteType(RouteType routeType) {
        this.routeType = routeType;
        return this;
    }

    boolean isCellularUpload() {
        return cellularUpload;
    }

    LogInfo setCellularUpload(boolean cellularUpload) {
        this.cellularUpload = cellularUpload;
        return this;
    }

    String getNetworkType() {
        return networkType;
    }

    LogInfo setNetworkType(String networkType) {
        this.networkType = networkType;
        return this;
    }

    boolean isAutoBackup() {
        return autoBackup;
    }

    LogInfo setAutoBackup(boolean autoBackup) {
        this.autoBackup = autoBackup;
        return this;
    }

    int getUploadTotal() {
        return uploadTotal;
    }

    LogInfo setUploadTotal(int uploadTotal) {
        this.uploadTotal = uploadTotal;
        return this;
    }

    FileInfo getFileInfo() {
        return fileInfo;
    }

    LogInfo setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
        return this;
    }

    DeviceInfoObject getDeviceInfoObject() {
        return deviceInfo;
    }

    LogInfo setDeviceInfoObject(DeviceInfoObject deviceInfo) {
        this.deviceInfo = deviceInfo;
        return this;
    }

    String getCorId() {
        return corId;
    }

    LogInfo setCorId(String corId) {
        this.corId = corId;
        return this;
    }

    String getSessionId() {
        return sessionId;
    }

    LogInfo setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    boolean isAutoUploadJob() {
        return isAutoUploadJob;
    }

    LogInfo setAutoUploadJob(boolean autoUploadJob) {
        isAutoUploadJob = autoUploadJob;
        return this;
    }

    int getSessionCount() {
        return sessionCount;
    }

    LogInfo setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
        return this;
    }

    LogInfo setNasType(NasType nasType) {
        this.nasType = nasType;
        return this;
    }

    NasType getNasType() {
        return nasType;
    }
}
