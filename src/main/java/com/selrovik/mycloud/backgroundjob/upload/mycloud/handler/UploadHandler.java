/*
 * Returns AmazonUploadHandler for NasType.WD_CLOUD and ResumableUploadHandler for every other
 * type, null included.
 */
package com.selrovik.mycloud.backgroundjob.upload.mycloud.handler;

import com.selrovik.mycloud.backgroundjob.upload.NasType;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.rest.MyCloudReSTWrapper;

public class UploadHandler {
    public static IUpload getUploadHandler(NasType nasType, MyCloudReSTWrapper restWrapper){
        if(nasType == NasType.WD_CLOUD) {
            return new AmazonUploadHandler(restWrapper);
        }else {
            return new ResumableUploadHandler(restWrapper);
        }
    }
}
