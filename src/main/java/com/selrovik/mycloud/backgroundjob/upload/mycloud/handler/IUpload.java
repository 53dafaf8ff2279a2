/*
 * Contract for one upload attempt, reporting its result through the given UploadParams.
 */
package com.selrovik.mycloud.backgroundjob.upload.mycloud.handler;

import com.selrovik.mycloud.backgroundjob.upload.UploadParams;

public interface IUpload {
    void uploadFile(UploadParams uploadParam);
}
