/*
 * Uploads a file to the device in 2 MiB chunks that can resume. Without a stored file id it first
 * creates a resumable file on the device. A 409 name conflict is settled by comparing the file on
 * the device with the local one, or by retrying with conflict resolution. Chunks are then sent
 * from the stored cursor. On any failure the cursor, file id and a response code are written back
 * to UploadParams, so a later call continues where this one stopped.
 */
package com.selrovik.mycloud.backgroundjob.upload.mycloud.handler;

import android.graphics.Bitmap;
import androidx.collection.ArrayMap;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.selrovik.mycloud.backgroundjob.upload.UploadParams;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.MultipartUpload;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.rest.MyCloudReSTWrapper;
import com.selrovik.mycloud.backgroundjob.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import timber.log.Timber;

class ResumableUploadHandler implements IUpload {

    //Threshold chunk size
    private int RESUMABLE_UPLOAD_THRESHOLD = 2*1024*1024;
    private MyCloudReSTWrapper mReSTWrapper;

    ResumableUploadHandler(MyCloudReSTWrapper restWrapper) {
        mReSTWrapper = restWrapper;
    }

    @Override
    public void uploadFile(UploadParams uploadParams) {
        // A fresh upload has an empty file id, while an interrupted one carries the id and cursor
        // saved in UploadParams.
        long cursor = uploadParams.getCursor();
        String fileID = uploadParams.getFileID();
        try {
            MultipartUpload multipartUpload = new MultipartUpload(uploadParams.getDeviceURL(),
                    uploadParams.getAccessToken(), uploadParams.isResolveNameConflict(),
                    uploadParams.getCorid());
            // The file is added on a resumed call too, so its chunks carry the file's bytes. An
            // unreadable file gives code 1000 and returns before anything is sent to the device.
            try{
                multipartUpload.addFilePart(new File(uploadParams.getFileUri()));
            }catch(Exception e){
                Timber.w("The requested file is not exist on device anymore. User might have deleted it.");
                uploadParams.setUploadStatus(false);
                uploadParams.setResponseCode(1000);
                return;
            }
            //check if multi chunk upload is triggered previously
            if (TextUtils.isEmpty(fileID)) {
                //CreateMetadata
                String httpParams = mReSTWrapper.getHeaderPayload(
                        URLUtil.guessFileName(uploadParams.getFileUri(), null,
                                null), uploadParams.getTargetFolderId(),
                        uploadParams.getcDate(), uploadParams.getmDate(), false);
                multipartUpload.addHeaderPart(httpParams);
                Timber.d(httpParams);
                ArrayMap<String, Object> responseMap;
                //check if it is 4k video
                if(uploadParams.is4KVideo()){
                    //first frame a thumbnail for creating resumable file
                    Bitmap bitmap = Util.createVideoThumbnail(uploadParams.getFileUri());
                    responseMap = multipartUpload.createResumableFile(bitmap, true);
                }else {
                    responseMap = multipartUpload.createResumableFile(null, true);
                }

                int responseCode = (int) responseMap.get("RESPONSE_CODE");
                Timber.d("ResumableUploadHandler createResumableFile " + responseCode);
                //check responses
                if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
                    //get fileId on device
                    String fileId = mReSTWrapper.getFileID(uploadParams.getDeviceURL(), uploadParams.getAccessToken(),
                            URLEncoder.encode(URLUtil.guessFileName(uploadParams.getFileUri(), null, null), "UTF-8").replace("+", "%20"),
                            uploadParams.getTargetFolderId(), uploadParams.getCorid());
                    //check if the file on device is the same one
                    if(mReSTWrapper.validateIfSameFile(uploadParams.getFileSize(), uploadParams.getName(),
                            uploadParams.getDeviceURL(), uploadParams.getAccessToken(),
                            fileId, uploadParams.getCorid())){
                        // An identical file already on the device counts as a success, with no
                        // bytes sent.
                        Timber.d("Both files are same, setting status as upload success");
                        uploadParams.setUploadStatus(true);
                        uploadParams.setResponseCode(HttpURLConnection.HTTP_CREATED);
                        return;
                    }else{
                        Timber.d("Same file name, but different in content");
                        uploadParams.setResolveNameConflict(true);
                        // The recursive call builds a new MultipartUpload with the resolve flag
                        // set. fileID is still empty there, so creation runs again.
                        uploadFile(uploadParams);
                        return;
                    }
                }else if(responseCode == HttpURLConnection.HTTP_BAD_REQUEST
                        || responseCode == HttpURLConnection.HTTP_NOT_FOUND){
                    uploadParams.setUploadStatus(false);
                    uploadParams.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
                    return;
                }else if(responseCode == 2000){
                    uploadParams.setUploadStatus(false);
                    uploadParams.setResponseCode(2000);
                    return;
                }else if(responseCode == 3000){
                    uploadParams.setUploadStatus(false);
                    uploadParams.setResponseCode(3000);
                    return;
                }
                // Any other code, 201 included, is treated as created, and the new id is saved
                // before chunking so a failure below keeps it.
                fileID = (String) responseMap.get("FILE_ID");
                uploadParams.setFileID(fileID);
            }

            long fileSize = uploadParams.getFileSize();
            try {
                //do chunk upload
                while (cursor + RESUMABLE_UPLOAD_THRESHOLD < fileSize) {
                    //do chunk upload
                    int responseCode = multipartUpload.updateResumableFile(fileID, cursor,
                            RESUMABLE_UPLOAD_THRESHOLD, false);
                    if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                        //continue with next chunk
                        cursor += RESUMABLE_UPLOAD_THRESHOLD;
                    } else {
                        //interrupted due to server issues.
                        //Store the status to resume later
                        Timber.w("Resumable upload interrupted, saving current upload state");
                        uploadParams.setUploadStatus(false);
                        uploadParams.setCursor(cursor);
                        uploadParams.setResponseCode(responseCode);
                        return;
                    }
                }
                //upload the final chunk content
                int responseCode = multipartUpload.updateResumableFile(fileID, cursor,
                        RESUMABLE_UPLOAD_THRESHOLD, true);
                if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    //set status as CREATED
                    Timber.w("Resumable upload finished. setting retun code "
                            + HttpURLConnection.HTTP_CREATED+" " + uploadParams.getFileUri());
                    // The final chunk's 204 is reported as 201 success.
                    uploadParams.setResponseCode(HttpURLConnection.HTTP_CREATED);
                    uploadParams.setUploadStatus(true);
                } else {
                    //interrupted due to server issues.
                    //Store the status to resume later
                    Timber.w("Resumable upload interrupted, saving current upload state");
                    uploadParams.setUploadStatus(false);
                    uploadParams.setCursor(cursor);
                    uploadParams.setResponseCode(responseCode);
                }
            } catch (FileNotFoundException e) {
                //file does not exist anymore
                uploadParams.setResponseCode(1001);
            }
        }catch(Exception e){
            //The upload is interrupted.
            //Store the status to resume later
            Timber.e("Resumable upload exception "+e.getMessage());
            uploadParams.setUploadStatus(false);
            uploadParams.setCursor(cursor);
            uploadParams.setResponseCode(2000);
            uploadParams.setFileID(fileID);
        }
    }

}
