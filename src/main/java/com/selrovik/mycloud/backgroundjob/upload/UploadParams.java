/*
 * Mutable, serializable bundle describing one upload. Callers fill in the file, target, session
 * and device fields, and UploadJob adds the task ID and run count. The same object is then handed
 * to processUploadTask, and UploadJob reads the resulting upload status to decide between success
 * and retry. No accessor validates or copies its input.
 */
package com.selrovik.mycloud.backgroundjob.upload;

import java.io.Serializable;

/**
 * Parameters required for file upload.
 */
public class UploadParams implements Serializable {

    /**
     * Defaults to false, so params that are never marked successful make UploadJob throw and
     * retry.
     */
    private boolean mStatus;
    /**
     * UploadJob compares this with 200 and 100; any other value gets the 3-run limit and, on
     * success, the auto-backup notification path.
     */
    private int mPriority;
    /**
     * Used both as a job tag and as the UploadStatusStorage key, where one URI holds at most one
     * item.
     */
    private String mFileUri;
    /**
     * UploadJob fills this with the queue's job ID when it is empty or null.
     */
    private String mTaskId;
    private long mFileSize;
    private boolean mResolveNameConflict;
    private long mCDate;
    private int mResponseCode;
    private long mCursor;
    private String mFileID;
    private long mDate;
    private String mTargetFolderId;
    /**
     * Overwritten with the queue's run count at the start of every run.
     */
    private int mRetryCount;
    private String mMimeType;
    /**
     * True requires an unmetered network and skips the upload while auto backup is disabled.
     */
    private boolean mIsAutoUpload;
    /**
     * Only honoured for manual uploads, where the local file is then deleted after a successful
     * upload.
     */
    private boolean mIsCameraUpload;
    /**
     * Passed on together with mSessionId, mSessionCount and mNasType to analytics and the local
     * notification.
     */
    private String mCorid;
    private String mSessionId;
    private int mSessionCount;
    private String mName;
    private String mDeviceId;
    private String mDeviceURL;
    private String mAccessToken;
    /**
     * Like every field here, its type must be serializable for this object to serialize.
     */
    private NasType mNasType;
    private boolean is4KVideo;

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        this.mPriority = priority;
    }

    public String getFileUri() {
        return mFileUri;
    }

    public void setFileUri(String fileUri) {
        this.mFileUri = fileUri;
    }

    public String getTaskId() {
        return mTaskId;
    }

    public void setTaskId(String taskId) {
        this.mTaskId = taskId;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        this.mFileSize = fileSize;
    }

    public boolean isResolveNameConflict() {
        return mResolveNameConflict;
    }

    public void setResolveNameConflict(boolean resolveNameConflict) {
        this.mResolveNameConflict = resolveNameConflict;
    }

    public long getcDate() {
        return mCDate;
    }

    public void setcDate(long cDate) {
        this.mCDate = cDate;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(int responseCode) {
        this.mResponseCode = responseCode;
    }

    public boolean isUploadSuccess() {
        return mStatus;
    }

    public void setUploadStatus(boolean status) {
        this.mStatus = status;
    }

    public long getCursor() {
        return mCursor;
    }

    public void setCursor(long mCursor) {
        this.mCursor = mCursor;
    }

    public String getFileID() {
        return mFileID;
    }

    public void setFileID(String fileID) {
        this.mFileID = fileID;
    }

    public long getmDate() {
        return mDate;
    }

    public void setmDate(long mDate) {
        this.mDate = mDate;
    }

    public String getTargetFolderId() {
        return mTargetFolderId;
    }

    public void setTargetFolderId(String targetFolderId) {
        this.mTargetFolderId = targetFolderId;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    public void setRetryCount(int retryCount) {
        this.mRetryCount = retryCount;
    }


    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mMimeType) {
        this.mMimeType = mMimeType;
    }

    public String getCorid() {
        return mCorid;
    }

    public void setCorid(String corid) {
        this.mCorid = corid;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        this.mSessionId = sessionId;
    }
    
    /**
     * Package-private, unlike its setter, so other packages can set this flag but not read it.
     */
    boolean isCameraUpload() {
        return mIsCameraUpload;
    }

    public void setCameraUpload(boolean isCameraUpload) {
        this.mIsCameraUpload = isCameraUpload;
    }

    public int getSessionCount() {
        return mSessionCount;
    }

    public void setSessionCount(int sessionCount) {
        this.mSessionCount = sessionCount;
    }

    public boolean isAutoUpload() {
        return mIsAutoUpload;
    }

    public void setAutoUpload(boolean isAutoUpload) {
        this.mIsAutoUpload = isAutoUpload;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceURL() {
        return mDeviceURL;
    }

    public void setDeviceUrl(String deviceURL) {
        this.mDeviceURL = deviceURL;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        this.mAccessToken = accessToken;
    }

    public void setNasType(NasType nasType) {
        this.mNasType = nasType;
    }

    public NasType getNasType() {
        return mNasType;
    }

    public void set4KVideo(boolean is4KVideo) {
        this.is4KVideo = is4KVideo;
    }

    public boolean is4KVideo() {
        return is4KVideo;
    }
}
