/*
 * Holds the values of one upload log entry, which SumoLogBuilder reads to build a JSON log line.
 * The seventeen constructor values make up its identity for equals, hashCode and toString. retries
 * and attempts are set after construction through their setters and are left out of all three
 * methods, so changing them never changes equality or the hash.
 */
package analytics;

import app.upload.analytics.ConnectionInfo;
import app.upload.analytics.SystemInfo;
import com.selrovik.keystone.android.upload.upload.connection.RouteType;
import com.selrovik.keystone.android.upload.upload.enums.DeviceType;

import kotlin.jvm.internal.Intrinsics;

public final class LogInfo {
    private SystemInfo deviceInfoObject;
    private ConnectionInfo fileInfo;
    private boolean isAuthDetails;
    private boolean isAutoBackup;
    private boolean isAutoUploadJob;
    private boolean isCellularUpload;
    private boolean isForeground;
    /**
     * Both start at 0 and are not constructor parameters; only setAttempts and setRetries change
     * them.
     */
    private int attempts;
    private int retries;
    private int sessionCount;
    private int statusCode;
    private String corId;
    private String detail;
    private String networkType;
    private String operation;
    private String sessionId;
    private String userId;
    private DeviceType nasType;
    private RouteType routeType;

    /**
     * userId, operation, detail, routeType, networkType and deviceInfoObject are checked and throw
     * on null. fileInfo, corId, sessionId and nasType may be null, and equals and hashCode both
     * allow for that.
     */
    public LogInfo(String userId, boolean isAutoUploadJob, String operation, String detail, boolean isAuthDetails, RouteType routeType, boolean isCellularUpload, boolean isAutoBackup, String networkType, ConnectionInfo fileInfo, String corId, String sessionId, int sessionCount, DeviceType nasType, SystemInfo deviceInfoObject, int statusCode, boolean isForeground) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(operation, "operation");
        Intrinsics.checkNotNullParameter(detail, "detail");
        Intrinsics.checkNotNullParameter(routeType, "routeType");
        Intrinsics.checkNotNullParameter(networkType, "networkType");
        Intrinsics.checkNotNullParameter(deviceInfoObject, "deviceInfoObject");
        this.userId = userId;
        this.isAutoUploadJob = isAutoUploadJob;
        this.operation = operation;
        this.detail = detail;
        this.isAuthDetails = isAuthDetails;
        this.routeType = routeType;
        this.isCellularUpload = isCellularUpload;
        this.isAutoBackup = isAutoBackup;
        this.networkType = networkType;
        this.fileInfo = fileInfo;
        this.corId = corId;
        this.sessionId = sessionId;
        this.sessionCount = sessionCount;
        this.nasType = nasType;
        this.deviceInfoObject = deviceInfoObject;
        this.statusCode = statusCode;
        this.isForeground = isForeground;
    }

    public final String getCorId() {
        return corId;
    }

    public final String getDetail() {
        return detail;
    }

    /**
     * Never null, because the constructor checks it.
     */
    public final SystemInfo getDeviceInfoObject() {
        return deviceInfoObject;
    }

    /**
     * May be null, since the constructor does not check it.
     */
    public final ConnectionInfo getFileInfo() {
        return fileInfo;
    }

    /**
     * May be null; SumoLogBuilder writes the NASType key only when this is non-null.
     */
    public final DeviceType getNasType() {
        return nasType;
    }

    public final String getNetworkType() {
        return networkType;
    }

    public final String getOperation() {
        return operation;
    }

    public final RouteType getRouteType() {
        return routeType;
    }

    /**
     * Compares the seventeen constructor values one by one and stops at the first difference.
     * Strings and objects go through Intrinsics.areEqual, which counts two nulls as equal;
     * routeType and nasType are compared by reference, and primitives with !=. Two entries that
     * differ only in retries or attempts are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof LogInfo)) {
            return false;
        } else {
            // The parameter is reassigned but keeps its Object type, so each comparison below
            // casts it again.
            other = (LogInfo)other;
            if (!Intrinsics.areEqual(userId, ((LogInfo)other).userId)) {
                return false;
            } else if (isAutoUploadJob != ((LogInfo)other).isAutoUploadJob) {
                return false;
            } else if (!Intrinsics.areEqual(operation, ((LogInfo)other).operation)) {
                return false;
            } else if (!Intrinsics.areEqual(detail, ((LogInfo)other).detail)) {
                return false;
            } else if (isAuthDetails != ((LogInfo)other).isAuthDetails) {
                return false;
            } else if (routeType != ((LogInfo)other).routeType) {
                return false;
            } else if (isCellularUpload != ((LogInfo)other).isCellularUpload) {
                return false;
            } else if (isAutoBackup != ((LogInfo)other).isAutoBackup) {
                return false;
            } else if (!Intrinsics.areEqual(networkType, ((LogInfo)other).networkType)) {
                return false;
            } else if (!Intrinsics.areEqual(fileInfo, ((LogInfo)other).fileInfo)) {
                return false;
            } else if (!Intrinsics.areEqual(corId, ((LogInfo)other).corId)) {
                return false;
            } else if (!Intrinsics.areEqual(sessionId, ((LogInfo)other).sessionId)) {
                return false;
            } else if (sessionCount != ((LogInfo)other).sessionCount) {
                return false;
            } else if (nasType != ((LogInfo)other).nasType) {
                return false;
            } else if (!Intrinsics.areEqual(deviceInfoObject, ((LogInfo)other).deviceInfoObject)) {
                return false;
            } else if (statusCode != ((LogInfo)other).statusCode) {
                return false;
            } else {
                return isForeground == ((LogInfo)other).isForeground;
            }
        }
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final int getSessionCount() {
        return sessionCount;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final int getRetries() {
        return retries;
    }

    public final int getAttempts() {
        return attempts;
    }

    public final String getUserId() {
        return userId;
    }

    public final boolean isAuthDetails() {
        return isAuthDetails;
    }

    public final boolean isAutoBackup() {
        return isAutoBackup;
    }

    public final boolean isAutoUploadJob() {
        return isAutoUploadJob;
    }

    public final boolean isCellularUpload() {
        return isCellularUpload;
    }

    public final boolean isForeground() {
        return isForeground;
    }

    /**
     * Folds the same seventeen fields as equals, in the same order, with the usual multiply-by-31
     * step, so equal entries always hash alike. Booleans add 1 or 0 and null nullable fields add
     * 0. Non-null fields call hashCode directly, relying on the constructor's checks; int overflow
     * simply wraps.
     */
    @Override
    public int hashCode() {
        // Starts from userId, isAutoUploadJob, operation and detail; each step multiplies the
        // running value by 31 before adding the next field's hash.
        int result = ((userId.hashCode() * 31 + (isAutoUploadJob ? 1 : 0)) * 31 + operation.hashCode()) * 31 + detail.hashCode();
        result = (result * 31 + (isAuthDetails ? 1 : 0)) * 31 + routeType.hashCode();
        result = result * 31 + (isCellularUpload ? 1 : 0);
        result = (result * 31 + (isAutoBackup ? 1 : 0)) * 31 + networkType.hashCode();
        result = result * 31 + (fileInfo == null ? 0 : fileInfo.hashCode());
        result = result * 31 + (corId == null ? 0 : corId.hashCode());
        result = result * 31 + (sessionId == null ? 0 : sessionId.hashCode());
        // Integer.hashCode of an int is the int itself, so sessionCount and statusCode enter
        // unchanged.
        result = result * 31 + Integer.hashCode(sessionCount);
        result = result * 31 + (nasType == null ? 0 : nasType.hashCode());
        // Ends with deviceInfoObject, statusCode and isForeground, matching the last three checks
        // in equals.
        return ((result * 31 + deviceInfoObject.hashCode()) * 31 + Integer.hashCode(statusCode)) * 31 + (isForeground ? 1 : 0);
    }

    /**
     * retries is outside equals and hashCode, so setting it on an entry held as a map key or in a
     * hash set leaves its bucket valid.
     */
    public final void setRetries(int retries) {
        this.retries = retries;
    }

    /**
     * Prints the seventeen constructor values in declaration order as LogInfo(userId=..., ...).
     * retries and attempts are not shown, and null values print as "null".
     */
    @Override
    public String toString() {
        String userId = this.userId;
        boolean isAutoUploadJob = this.isAutoUploadJob;
        String operation = this.operation;
        String detail = this.detail;
        boolean isAuthDetails = this.isAuthDetails;
        RouteType routeType = this.routeType;
        boolean isCellularUpload = this.isCellularUpload;
        boolean isAutoBackup = this.isAutoBackup;
        String networkType = this.networkType;
        ConnectionInfo fileInfo = this.fileInfo;
        String corId = this.corId;
        String sessionId = this.sessionId;
        int sessionCount = this.sessionCount;
        DeviceType nasType = this.nasType;
        SystemInfo deviceInfoObject = this.deviceInfoObject;
        int statusCode = this.statusCode;
        boolean isForeground = this.isForeground;
        return "LogInfo(userId=" + userId + ", isAutoUploadJob=" + isAutoUploadJob + ", operation=" + operation + ", detail=" + detail + ", isAuthDetails=" + isAuthDetails + ", routeType=" + routeType + ", isCellularUpload=" + isCellularUpload + ", isAutoBackup=" + isAutoBackup + ", networkType=" + networkType + ", fileInfo=" + fileInfo + ", corId=" + corId + ", sessionId=" + sessionId + ", sessionCount=" + sessionCount + ", nasType=" + nasType + ", deviceInfoObject=" + deviceInfoObject + ", statusCode=" + statusCode + ", isForeground=" + isForeground + ")";
    }

    /**
     * Like setRetries, this changes neither equality nor the hash.
     */
    public final void setAttempts(int attempts) {
        this.attempts = attempts;
    }
}
