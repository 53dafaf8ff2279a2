/*
 * Contract for an upload backend: processUploadTask reads and updates an UploadParams, with error
 * codes grouped by thousands.
 */
package com.selrovik.mycloud.backgroundjob.upload;

/***
 * Upload Manager
 */

public interface UploadManager {

    public interface ErrorCodes {
        int FILE_ERROR = 1000;
        int FILE_READ_ERROR = 1001;
        int NETWORK_ERROR = 2000;
        int MYCLOUD_ERROR = 3000;
    }

    void processUploadTask(UploadParams params) throws Exception;

}
