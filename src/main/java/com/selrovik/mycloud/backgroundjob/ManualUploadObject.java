/*
 * Carries one file queued for manual upload: its id, source URI, target folder id and camera flag.
 * Each setter returns this, so the calls can be chained.
 */
package com.selrovik.mycloud.backgroundjob;

public class ManualUploadObject {
    private String fileId;
    /**
     * Holds the value that the JavaScript side sends under the key fileUri.
     */
    private String fileUrl;
    private String folderId;
    /**
     * Defaults to false when it is never set.
     */
    private boolean isCamera;

    public boolean isCamera() {
        return isCamera;
    }

    public ManualUploadObject setCamera(boolean camera) {
        this.isCamera = camera;
        return this;
    }

    public String getFileId() {
        return fileId;
    }

    public ManualUploadObject setFileId(String fileId) {
        this.fileId = fileId;
        return this;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public ManualUploadObject setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
        return this;
    }

    public String getFolderId() {
        return folderId;
    }

    public ManualUploadObject setFolderId(String folderId) {
        this.folderId = folderId;
        return this;
    }
}
