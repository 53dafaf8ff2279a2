/*
 * Holds everything about one file upload in a mutable object that Gson reads and writes through
 * its fields: source file details, target device and folder, session and retry counters, flags,
 * thumbnails and a queue of waiting task ids. Every setter returns the same instance, so a task
 * can be built in one chained expression, and most getters return stored references as they are.
 * Each field is written under its full JSON key and can also be read from a one-letter alternate
 * key.
 */
package com.selrovik.keystone.android.upload.model;

import com.google.gson.annotations.SerializedName;
import com.selrovik.keystone.android.upload.upload.enums.DeviceType;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

/**
 * No constructor is declared, so the implicit no-argument one runs the field initializers; Gson
 * uses that constructor when reading JSON, so keys absent from the JSON leave fileUri, name and
 * the other "" fields as empty strings and deviceType at its default.
 */
public final class UploadTask implements Serializable, Cloneable {
    /**
     * Gson writes the value key and also accepts the alternate when reading, so {"a":"x"} and
     * {"fileUri":"x"} both set this field; every field below follows the same pattern.
     */
    @SerializedName(alternate = "a", value = "fileUri")
    private String fileUri = "";
    /**
     * Missing numeric and boolean keys leave the Java defaults of 0 and false.
     */
    @SerializedName(alternate = "b", value = "fileSize")
    private long fileSize;
    /**
     * With no initializer this stays null when its key is missing, as do deviceURL, fileGroupId,
     * hash, accessToken and the other references left uninitialized.
     */
    @SerializedName(alternate = "c", value = "fileMimeType")
    private String fileMimeType;
    @SerializedName(alternate = "D", value = "deviceURL")
    private String deviceURL;
    @SerializedName(alternate = "M", value = "isPost")
    private boolean isPost;
    @SerializedName(alternate = "N", value = "isPreview")
    private boolean isPreview;
    /**
     * Alternate keys are case-sensitive: "n" here fills fileCreationDate while "N" above fills
     * isPreview, and "b"/"B" and "m"/"M" pair up in the same way.
     */
    @SerializedName(alternate = "n", value = "fileCreationDate")
    private long fileCreationDate;
    @SerializedName(alternate = "S", value = "isMyCloudExtensionUpload")
    private boolean isMyCloudExtensionUpload;
    @SerializedName(alternate = "p", value = "fileGroupId")
    private String fileGroupId;
    @SerializedName(alternate = "B", value = "name")
    private String name = "";
    @SerializedName(alternate = "Q", value = "isNeedHashUpgrade")
    private boolean isNeedHashUpgrade;
    @SerializedName(alternate = "t", value = "originalFileId")
    private String originalFileId = "";
    @SerializedName(alternate = "T", value = "isPostProcessOnly")
    private boolean isPostProcessOnly;
    @SerializedName(alternate = "q", value = "fileGroupName")
    private String fileGroupName;
    @SerializedName(alternate = "m", value = "fileUploadId")
    private String fileUploadId = "";
    @SerializedName(alternate = "u", value = "resolveNameConflict")
    private boolean resolveNameConflict;
    @SerializedName(alternate = "o", value = "fileModifiedDate")
    private long fileModifiedDate;
    @SerializedName(alternate = "I", value = "responseCode")
    private int responseCode;
    @SerializedName(alternate = "r", value = "targetFolderId")
    private String targetFolderId = "";
    @SerializedName(alternate = "F", value = "deviceApiVersion")
    private String deviceApiVersion = "";
    /**
     * setThumbnails stores the caller's map itself and getThumbnails returns it, so later changes
     * to that map or its byte arrays show up in the task.
     */
    @SerializedName(alternate = "J", value = "thumbnails")
    private Map<ImageThumbnail, byte[]> thumbnails;
    @SerializedName(alternate = "v", value = "retryCount")
    private int retryCount;
    /**
     * getDefault() runs each time a task is constructed, so a new task, or one read from JSON
     * without this key, starts with that device type.
     */
    @SerializedName(alternate = "E", value = "deviceType")
    private DeviceType deviceType = DeviceType.Companion.getDefault();
    @SerializedName(alternate = "A", value = "sessionCount")
    private int sessionCount;
    @SerializedName(alternate = "z", value = "sessionId")
    private String sessionId;
    @SerializedName(alternate = "C", value = "deviceId")
    private String deviceId = "";
    @SerializedName(alternate = "s", value = "taskId")
    private String taskId = "";
    @SerializedName(alternate = "L", value = "hash")
    private String hash;
    @SerializedName(alternate = "O", value = "isAutoUpload")
    private boolean isAutoUpload;
    @SerializedName(alternate = "R", value = "isSharedFolderUpload")
    private boolean isSharedFolderUpload;
    @SerializedName(alternate = "G", value = "deviceFirmware")
    private String deviceFirmware;
    /**
     * Null until addWaitingUpload first runs; the LinkedList keeps ids in the order they were
     * added and allows the same id more than once.
     */
    @SerializedName(alternate = "K", value = "waitingUploads")
    private LinkedList<String> waitingUploads;
    @SerializedName(alternate = "H", value = "accessToken")
    private String accessToken;
    @SerializedName(alternate = "y", value = "corId")
    private String corId;
    @SerializedName(alternate = "w", value = "cursor")
    private long cursor;
    @SerializedName(alternate = "P", value = "isCameraUpload")
    private boolean isCameraUpload;
    @SerializedName(alternate = "x", value = "transferredSize")
    private long transferredSize;

    public final long getFileSize() {
        return fileSize;
    }

    /**
     * Like every setter here, it assigns without checking and returns this, so calls chain, e.g.
     * new UploadTask().setRetryCount(0).setSessionCount(1).
     */
    public final UploadTask setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public final String getFileUploadId() {
        return fileUploadId;
    }

    public final UploadTask setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
        return this;
    }

    public final String getFileUri() {
        return fileUri;
    }

    public final UploadTask setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public final String getHash() {
        return hash;
    }

    public final UploadTask setSharedFolderUpload(boolean sharedFolderUpload) {
        isSharedFolderUpload = sharedFolderUpload;
        return this;
    }

    public final String getName() {
        return name;
    }

    public final UploadTask setTargetFolderId(String targetFolderId) {
        this.targetFolderId = targetFolderId;
        return this;
    }

    public final String getOriginalFileId() {
        return originalFileId;
    }

    public final UploadTask setTaskId(String taskId) {
        this.taskId = taskId;
        return this;
    }

    public final int getResponseCode() {
        return responseCode;
    }

    public final UploadTask setThumbnails(Map<ImageThumbnail, byte[]> map) {
        this.thumbnails = map;
        return this;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final UploadTask setTransferredSize(long transferredSize) {
        this.transferredSize = transferredSize;
        return this;
    }

    public final int getSessionCount() {
        return sessionCount;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final String getTargetFolderId() {
        return targetFolderId;
    }

    public final String getTaskId() {
        return taskId;
    }

    public final Map<ImageThumbnail, byte[]> getThumbnails() {
        return thumbnails;
    }

    public final long getTransferredSize() {
        return transferredSize;
    }

    // Returns a new empty list when nothing is queued, otherwise the stored list itself.
    public final LinkedList<String> getWaitingUploads() {
        // The raw Collection view of the same field is used only for the null-or-empty test.
        Collection collection = waitingUploads;
        LinkedList<String> list;
        // Null and empty are treated alike; the new list is not stored in the field, so adding to
        // it leaves the task unchanged.
        if (collection == null || collection.isEmpty()) {
            list = new LinkedList<>();
        } else {
            // Here the field itself is returned, so adding or removing through the result changes
            // the task's queue.
            list = waitingUploads;
        }
        return list;
    }

    public final boolean isAutoUpload() {
        return isAutoUpload;
    }

    public final boolean isCameraUpload() {
        return isCameraUpload;
    }

    public final boolean isMyCloudExtensionUpload() {
        return isMyCloudExtensionUpload;
    }

    public final boolean isNeedHashUpgrade() {
        return isNeedHashUpgrade;
    }

    public final boolean isPost() {
        return isPost;
    }

    public final boolean isPostProcessOnly() {
        return isPostProcessOnly;
    }

    public final boolean isPreview() {
        return isPreview;
    }

    /**
     * Getter for the resolveNameConflict flag; unlike the other boolean getters, its name has no
     * is prefix.
     */
    public final boolean resolveNameConflict() {
        return resolveNameConflict;
    }

    public final boolean isSharedFolderUpload() {
        return isSharedFolderUpload;
    }

    public final UploadTask setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public final UploadTask setAutoUpload(boolean autoUpload) {
        isAutoUpload = autoUpload;
        return this;
    }

    /**
     * Creates the list on first use, then appends at the end; duplicate and null ids are stored as
     * given.
     */
    public final void addWaitingUpload(String taskId) {
        if (waitingUploads == null) {
            waitingUploads = new LinkedList<>();
        }
        LinkedList<String> linkedList = waitingUploads;
        linkedList.add(taskId);
    }

    public final UploadTask setCameraUpload(boolean cameraUpload) {
        isCameraUpload = cameraUpload;
        return this;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final UploadTask setCorId(String corId) {
        this.corId = corId;
        return this;
    }

    public final String getCorId() {
        return corId;
    }

    public final UploadTask setCursor(long cursor) {
        this.cursor = cursor;
        return this;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public final UploadTask setDeviceApiVersion(String deviceApiVersion) {
        this.deviceApiVersion = deviceApiVersion;
        return this;
    }

    public final long getCursor() {
        return cursor;
    }

    public final UploadTask setDeviceFirmware(String deviceFirmware) {
        this.deviceFirmware = deviceFirmware;
        return this;
    }

    public final UploadTask setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public final String getDeviceApiVersion() {
        return deviceApiVersion;
    }

    public final UploadTask setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public final UploadTask setDeviceURL(String deviceURL) {
        this.deviceURL = deviceURL;
        return this;
    }

    public final String getDeviceFirmware() {
        return deviceFirmware;
    }

    public final UploadTask setFileCreationDate(long fileCreationDate) {
        this.fileCreationDate = fileCreationDate;
        return this;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final UploadTask setFileGroupId(String fileGroupId) {
        this.fileGroupId = fileGroupId;
        return this;
    }

    public final DeviceType getDeviceType() {
        return deviceType;
    }

    public final UploadTask setFileGroupName(String fileGroupName) {
        this.fileGroupName = fileGroupName;
        return this;
    }

    public final UploadTask setFileMimeType(String fileMimeType) {
        this.fileMimeType = fileMimeType;
        return this;
    }

    public final UploadTask setFileModifiedDate(long fileModifiedDate) {
        this.fileModifiedDate = fileModifiedDate;
        return this;
    }

    /**
     * Nothing here compares fileSize with transferredSize or rejects negative values.
     */
    public final UploadTask setFileSize(long fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    public final UploadTask setFileUploadId(String fileID) {
        this.fileUploadId = fileID;
        return this;
    }

    public final UploadTask setFileUri(String fileUri) {
        this.fileUri = fileUri;
        return this;
    }

    public final UploadTask setHash(String hash) {
        this.hash = hash;
        return this;
    }

    public final String getDeviceURL() {
        return deviceURL;
    }

    /**
     * Gson maps the isPost field directly, so the JSON key stays "isPost" whatever this setter is
     * called.
     */
    public final UploadTask setPost(boolean post) {
        isPost = post;
        return this;
    }

    public final UploadTask setPreview(boolean preview) {
        isPreview = preview;
        return this;
    }

    public final long getFileCreationDate() {
        return fileCreationDate;
    }

    public final UploadTask setMyCloudExtensionUpload(boolean myCloudExtensionUpload) {
        isMyCloudExtensionUpload = myCloudExtensionUpload;
        return this;
    }

    public final String getFileGroupId() {
        return fileGroupId;
    }

    public final UploadTask setName(String name) {
        this.name = name;
        return this;
    }

    public final String getFileGroupName() {
        return fileGroupName;
    }

    public final UploadTask setNeedHashUpgrade(boolean needHashUpgrade) {
        isNeedHashUpgrade = needHashUpgrade;
        return this;
    }

    /**
     * Writes originalFileId, not fileUploadId, although its parameter has the same name fileID as
     * in setFileUploadId.
     */
    public final UploadTask setOriginalFileId(String fileID) {
        this.originalFileId = fileID;
        return this;
    }

    public final UploadTask setPostProcessOnly(boolean postProcessOnly) {
        isPostProcessOnly = postProcessOnly;
        return this;
    }

    public final String getFileMimeType() {
        return fileMimeType;
    }

    public final UploadTask setResolveNameConflict(boolean resolveNameConflict) {
        this.resolveNameConflict = resolveNameConflict;
        return this;
    }

    public final long getFileModifiedDate() {
        return fileModifiedDate;
    }

    /**
     * Stored as given; before any call, or when the key is missing from JSON, it is 0.
     */
    public final UploadTask setResponseCode(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }
}
