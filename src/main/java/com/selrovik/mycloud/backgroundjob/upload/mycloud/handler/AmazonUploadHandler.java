/*
 * Uploads a file by first registering it on the device through MultipartUpload, which returns a
 * file id and S3 upload keys. The bytes go straight to S3 with temporary session credentials, and
 * a 4K video also gets a JPEG thumbnail under a second key. Finally the device is told the upload
 * is done. Every outcome is written into UploadParams as response code, status and file id.
 */
package com.selrovik.mycloud.backgroundjob.upload.mycloud.handler;

import android.graphics.Bitmap;
import androidx.collection.ArrayMap;
import android.webkit.URLUtil;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.util.Base64;
import com.selrovik.mycloud.backgroundjob.upload.UploadParams;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.MultipartUpload;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.rest.MyCloudReSTWrapper;
import com.selrovik.mycloud.backgroundjob.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.StringTokenizer;

import org.json.JSONArray;

import timber.log.Timber;

class AmazonUploadHandler implements IUpload {
    /**
     * 100 is the highest quality accepted by Bitmap.compress for JPEG.
     */
    private static final int JPEG_QUALITY = 100;
    private MyCloudReSTWrapper mReSTWrapper;

    AmazonUploadHandler(MyCloudReSTWrapper restWrapper) {
        mReSTWrapper = restWrapper;
    }

    @Override
    public void uploadFile(UploadParams uploadParams) {
        // Starts empty so the catch block can store it even if creation fails. After a successful
        // create it holds the device id, so an S3 failure still records it.
        String fileID = "";
        try {
            MultipartUpload multipartUpload = new MultipartUpload(uploadParams.getDeviceURL(),
                    uploadParams.getAccessToken(), uploadParams.isResolveNameConflict(),
                    uploadParams.getCorid());
            String metaData = mReSTWrapper.getHeaderPayload(
                    URLUtil.guessFileName(uploadParams.getFileUri(), null,
                            null), uploadParams.getMimeType(), uploadParams.getTargetFolderId(),
                    uploadParams.getFileSize());
            multipartUpload.addHeaderPart(metaData);
            Timber.d(metaData);
            ArrayMap<String, Object> responseMap;
            // The actual thumbnail is sent to S3 later with the second key, so creation only
            // receives a 1x1 placeholder.
            if(uploadParams.is4KVideo()){
                //dummy bitmap object
                Bitmap bitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
                responseMap = multipartUpload.createResumableFile(bitmap, false);
            }else {
                responseMap = multipartUpload.createResumableFile(null, false);
            }

            // Unboxes the stored Integer; a missing key would throw and land in the catch with
            // code 2000.
            int responseCode = (int) responseMap.get("RESPONSE_CODE");
            Timber.d("AmazonUploadHandler createResumableFile " + responseCode);
            //check responses
            if (responseCode != HttpURLConnection.HTTP_CREATED) {
                // Any code other than 201 is reported as 400, and the device's own code is not
                // kept.
                uploadParams.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
                uploadParams.setUploadStatus(false);
            } else {
                fileID = (String) responseMap.get("FILE_ID");
                uploadParams.setFileID(fileID);
                // Index 0 is the key for the file and index 1 the key for the thumbnail, read only
                // for 4K video.
                JSONArray awsParams = (JSONArray) responseMap.get("AWS_KEY");
                //upload the file to amazon
                uploadToAWS((String) awsParams.get(0), uploadParams.getFileUri(), false);
                if(uploadParams.is4KVideo()){
                    //upload the thumbnail
                    uploadToAWS((String) awsParams.get(1), uploadParams.getFileUri(), true);
                }
                //upload complete, update the status
                int updateResponse = multipartUpload.updateResumableFile(fileID);
                if (updateResponse == HttpURLConnection.HTTP_NO_CONTENT) {
                    Timber.w("Amazon upload finished. setting retun code "
                            + HttpURLConnection.HTTP_CREATED + " " + uploadParams.getFileUri());
                    uploadParams.setResponseCode(HttpURLConnection.HTTP_CREATED);
                    uploadParams.setUploadStatus(true);
                } else {
                    Timber.w("Amazon upload inturrupted, saving current upload state");
                    uploadParams.setResponseCode(updateResponse);
                    uploadParams.setUploadStatus(false);
                }
            }
        }catch(Exception e){
            //amazon upload is failed, set the value needed for resuming the process later
            Timber.e("Amazon upload exception "+e.getMessage());
            // Code 2000 marks any exception in this method, including S3 and token-parsing
            // failures.
            uploadParams.setResponseCode(2000);
            uploadParams.setUploadStatus(false);
            uploadParams.setFileID(fileID);
        }
    }

    /**
     * awsKey is split on '|'. After the skipped first token come region, bucket, object key,
     * access key, secret and a Base64 session token, so "a|r|b|o|k|s|t" gives region "r" and
     * bucket "b". Fewer than seven tokens throw NoSuchElementException, which reaches uploadFile's
     * catch.
     */
    private void uploadToAWS(String awsKey, String path, boolean isThumbnail){
        StringTokenizer st = new StringTokenizer(awsKey, "|");
        //skip the first token
        st.nextToken();
        String regionName = st.nextToken();
        String bucketName = st.nextToken();
        String objectName = st.nextToken();
        String sessionKey = st.nextToken();
        String sessionSecret = st.nextToken();
        String sessionToken = st.nextToken();

        // Decoded bytes become a String in the platform default charset.
        sessionToken = new String(Base64.decode(sessionToken));

        BasicSessionCredentials sessionCredentials =
                new BasicSessionCredentials(sessionKey, sessionSecret, sessionToken);
        AmazonS3Client s3Client = new AmazonS3Client(sessionCredentials);

        // Regions.fromName throws IllegalArgumentException for an unknown region name.
        s3Client.setRegion(Region.getRegion(Regions.fromName(regionName)));
        PutObjectRequest request;
        if(isThumbnail){
            Bitmap thumb = Util.createVideoThumbnail(path);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bos);
            ByteArrayInputStream is = new ByteArrayInputStream(bos.toByteArray());
            ObjectMetadata meta = new ObjectMetadata();
            // ByteArrayInputStream.available() equals the full byte count, giving S3 the content
            // length that a stream upload needs.
            meta.setContentLength(is.available());
            request = new PutObjectRequest(bucketName, objectName, is, meta);
        }else {
            // Uploads from the local path; the SDK reads length and content from the File.
            request = new PutObjectRequest(bucketName, objectName, new File(path));
        }
        // Blocking call; any S3 exception propagates to uploadFile.
        s3Client.putObject(request);
    }
}
