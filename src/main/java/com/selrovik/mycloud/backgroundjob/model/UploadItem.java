/*
 * Holds the state of one upload: a file URL, an integer status, flags for automatic and camera
 * uploads, and a session id, each read and written through plain getters and setters that do no
 * checking.
 */
package com.selrovik.mycloud.backgroundjob.model;

public class UploadItem {

    private String fileURL;
    /**
     * A bare int with no range enforced here; the values it may take are set by the code that
     * writes it.
     */
    private int uploadStatus;
    private boolean isAutoUpload;
    private boolean isCameraUpload;
    private String sessionId;

    public String getFileURL() {
        return fileURL;
    }

    public void setFileURL(String fileURL) {
        this.fileURL = fileURL;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public boolean isAutoUpload() {
        return isAutoUpload;
    }

    public void setAutoUpload(boolean autoUpload) {
        isAutoUpload = autoUpload;
    }

    public boolean isCameraUpload() {
        return isCameraUpload;
    }

    public void setCameraUpload(boolean cameraUpload) {
        isCameraUpload = cameraUpload;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
