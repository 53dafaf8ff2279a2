/*
 * Uploads a local file and its JSON metadata to a cloud files HTTP API, either as one hand-built
 * multipart/related POST or as a resumable upload. The caller builds the object with a base URL
 * and bearer token, sets the JSON with addHeaderPart, and optionally sets a file with addFilePart.
 * The caller then either calls finish, or calls createResumableFile, then the chunk
 * updateResumableFile once per byte range, then the one-argument updateResumableFile to mark the
 * upload done. Results come back as HTTP status codes or as local codes (1000, 1001, 2000, 3000)
 * that the methods put in their place.
 */
package com.selrovik.mycloud.backgroundjob.upload.mycloud;

import android.graphics.Bitmap;
import androidx.collection.ArrayMap;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * MultipartUpload
 * - Upload Multiple parts as a single request
 * Used for All MyCloud Upload
 */

public class MultipartUpload {

    /**
     * Read timeout in milliseconds (600000 = ten minutes). It is set on each HttpURLConnection
     * request here; the OkHttp call keeps its client's default timeouts.
     */
    private final int READ_TIME_OUT = 600000;

    private final int CONNECTION_TIME_OUT = 600000;

    /**
     * The same constant fills the Content-Type header and every boundary line in the body, so the
     * two stay in step if it is changed.
     */
    private static final String BOUNDARY = "mycloud_boundary";
    private static final String LINE_FEED = "\r\n";
    private static final String BARS = "--";

    /**
     * Path appended to mRequestURL for finish, and also the marker used to cut the file id out of
     * the Location header in createResumableFile.
     */
    private static final String MYCLOUD_UPLOAD_API = "/sdk/v2/files";
    private static final String MYCLOUD_RESOLVE_NAME = "?resolveNameConflict=true";

    private static final String MYCLOUD_RESUMABLE_API = "/sdk/v2/files/resumable";
    /**
     * Format arguments in order: file id, done flag (true/false) and byte offset.
     */
    private static final String MYCLOUD_RESUMABLE_PUT = "/sdk/v2/files/%s/resumable/content?done=%s&offset=%s";
    private static final String MYCLOUD_RESUMABLE_STATUS = "/sdk/v2/files/%s/resumable/content?done=true";
    private static final int JPEG_QUALITY = 100;

    /**
     * Keys of the map returned by createResumableFile.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String FILE_ID = "FILE_ID";
    public static final String AWS_KEY = "AWS_KEY";

    /**
     * Base URL that every request path is appended to; the constructor rejects an empty value.
     */
    private String mRequestURL;
    /**
     * JSON text sent as the first multipart part; createResumableFile and finish throw if it is
     * unset.
     */
    private String mHeaderJsonString;
    /**
     * Optional; null means finish sends only the JSON part and a chunk PUT sends an empty body.
     */
    private File mUploadFile;
    private String mToken;

    /**
     * Sent as the X-Correlation-ID header on every request, including the OkHttp one.
     */
    private String mCorId;
    /**
     * When true, only the two POST URLs (createResumableFile and finish) get the
     * resolveNameConflict query; the PUT URLs never do.
     */
    private boolean mResolveConflict;

    public MultipartUpload(String requestURL, String token, boolean resolveConflict, String corId) {

        // Token and URL are checked here once, so later methods can build headers without checking
        // them again.
        if (TextUtils.isEmpty(requestURL)|| TextUtils.isEmpty(token)) {
            Timber.w("requestBaseURL" + requestURL);
            Timber.w("token empty: " + TextUtils.isEmpty(token));
            throw new IllegalArgumentException("URL and token must be present");
        }

        mRequestURL = requestURL;
        mToken = token;
        mResolveConflict = resolveConflict;
        mCorId = corId;
    }

    /**
     * Add a parameters to the request
     *
     * @param header the json containing parameter values
     */
    public void addHeaderPart(String header) {
        // A later call replaces the earlier JSON; there is one header part per request.
        if (TextUtils.isEmpty(header)) {
            throw new IllegalArgumentException("Header json object must be present");
        }
        mHeaderJsonString = header;
    }

    /**
     * Adds a parameters to the request
     *
     * @param uploadFile File to upload
     */
    public void addFilePart(File uploadFile) {
        // A null file passes and clears any earlier file; a non-null file must exist and be
        // readable now. finish checks it again before sending.
        if (uploadFile != null && (!uploadFile.exists() || !uploadFile.canRead())) {
            throw new IllegalStateException("File is not valid");
        }

        mUploadFile = uploadFile;
    }


    /*
    Send Initiate upload to MyCloud (Partial Multipart upload)
     */
    public ArrayMap<String, Object> createResumableFile(Bitmap thumbnail, boolean isRestUpload) {

        // Creates the resumable upload with a POST whose body holds the JSON part and, when a
        // thumbnail is given, a second part. The result map always holds RESPONSE_CODE and FILE_ID
        // ("" unless a 201 carries a Location). It holds AWS_KEY only for non-REST uploads whose
        // response body has a "locations" array.
        int responseCode;
        String fileId = "";
        OutputStream outputPost = null;
        ArrayMap<String, Object> result = new ArrayMap<>();

        // Thrown before any connection is opened, so no request is sent without metadata.
        if (TextUtils.isEmpty(mHeaderJsonString)) {
            throw new IllegalArgumentException("Header json object must be set before finish()");
        }

        try {
            // For example, with resolveConflict true the URL is the base +
            // "/sdk/v2/files/resumable?resolveNameConflict=true".
            URL url = new URL(mRequestURL + MYCLOUD_RESUMABLE_API + (mResolveConflict ? MYCLOUD_RESOLVE_NAME : ""));
            Timber.d("Upload URL: " + url.toString());
            URLConnection urlConnection = url.openConnection();

            /* urlConnection with time outs */
            urlConnection.setReadTimeout(READ_TIME_OUT);
            urlConnection.setConnectTimeout(CONNECTION_TIME_OUT);

            // The URL scheme decides which connection type to cast to; HttpsURLConnection extends
            // HttpURLConnection, so both branches set the method the same way.
            if (URLUtil.isHttpsUrl(url.toString())) {
                ((HttpsURLConnection) urlConnection).setRequestMethod("POST");
            } else {
                ((HttpURLConnection) urlConnection).setRequestMethod("POST");
            }

            //set header
            urlConnection.setRequestProperty("X-Correlation-ID", mCorId);
            urlConnection.setRequestProperty("Authorization", "Bearer " + mToken);
            urlConnection.setRequestProperty("Content-Type", "multipart/related;boundary=" + BOUNDARY);
            // Needed before getOutputStream; without it the connection refuses to open a request
            // body.
            urlConnection.setDoOutput(true);

            outputPost = new BufferedOutputStream(urlConnection.getOutputStream());

            //write header data
            String fullTitlePart = addMultipartTitlePart(mHeaderJsonString);
            // getBytes uses the platform default charset, which is UTF-8 on Android, so non-ASCII
            // JSON is sent as UTF-8.
            outputPost.write(fullTitlePart.getBytes());

            //write photo if available
            if(thumbnail!=null) {
                // The thumbnail section writes a boundary line and blank lines; the JPEG bytes
                // themselves follow only when isRestUpload is true.
                outputPost.write(LINE_FEED.getBytes());
                outputPost.write(BARS.getBytes());
                outputPost.write(BOUNDARY.getBytes());
                outputPost.write(LINE_FEED.getBytes());

                //split
                outputPost.write(LINE_FEED.getBytes());
                outputPost.write(LINE_FEED.getBytes());

                //write photo bytes
                outputPost.write(LINE_FEED.getBytes());
                outputPost.write(BARS.getBytes());
                outputPost.write(BOUNDARY.getBytes());
                outputPost.write(LINE_FEED.getBytes());

                outputPost.write(LINE_FEED.getBytes());
                if(isRestUpload) {
                    // JPEG_QUALITY 100 is the highest compression quality; compress writes into
                    // the buffered request stream.
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputPost);
                }
            }

            //final split
            outputPost.write(LINE_FEED.getBytes());

            //final boundary
            outputPost.write(BARS.getBytes());
            outputPost.write(BOUNDARY.getBytes());
            // Closing marker: "--" + boundary + "--" ends the multipart body.
            outputPost.write(BARS.getBytes());

            //clean up
            outputPost.flush();
            // The stream must be closed before getResponseCode; setting it to null stops the catch
            // block from closing it a second time.
            outputPost.close();
            //clean up
            outputPost = null;

            // Response
            if (URLUtil.isHttpsUrl(url.toString())) {
                // getResponseCode finishes sending the request and blocks until the status line
                // arrives or the read timeout expires.
                responseCode = ((HttpsURLConnection)urlConnection).getResponseCode();
            } else {
                responseCode = ((HttpURLConnection)urlConnection).getResponseCode();
            }
            Timber.d("createResumableFile Response code " + responseCode + " fileId: " + fileId);


            // Only 201 counts as created; its code is returned unchanged along with the parsed id.
            if (responseCode == 201) {
                //get the id from the header and bytes from input and write out the bytes

                String headerLocation = urlConnection.getHeaderField("location");
                if (!TextUtils.isEmpty(headerLocation)) {
                    // For a Location ending in "/sdk/v2/files/abc123" the split gives ["…",
                    // "abc123"], so fileId = "abc123". A Location without that path segment throws
                    // ArrayIndexOutOfBoundsException, which the catch turns into code 2000.
                    fileId = headerLocation.split(MYCLOUD_UPLOAD_API + "/")[1];
                    Timber.d("createResumableFile New File ID " + fileId);
                }

                // Only non-REST uploads read the response body, which carries the storage
                // locations for the later steps.
                if(!isRestUpload) {
                    InputStream responseStream = urlConnection.getInputStream();

                    BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));

                    String line;
                    StringBuilder stringBuilder = new StringBuilder();

                    while ((line = responseStreamReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }

                    String response = stringBuilder.toString();
                    if (!response.isEmpty()) {
                        //returned data in JSON
                        JSONObject jObject = new JSONObject (response);
                        // getJSONArray throws JSONException when "locations" is missing or is not
                        // an array; the catch then maps the call to 2000.
                        JSONArray awsLocations = jObject.getJSONArray("locations");
                        if (awsLocations != null) {
                            result.put(AWS_KEY, awsLocations);
                        }
                    }
                }
            } else if (responseCode == 404) {
                //file not found map to upload error
                responseCode = 400;
            } else if (responseCode != 409) {
                // a conflict from MyCloud is kept, other errors map to MyCloud reserved range
                responseCode = 3000;
            }
        } catch (Exception e) {
            // Any failure becomes 2000: a bad URL, an I/O error, a timeout, bad JSON or a missing
            // id. A fileId parsed before the failure is still returned.
            responseCode = 2000;
            Timber.d("network exception " + e.getMessage());
            try
            {
                if (outputPost != null)
                {
                    outputPost.close();
                }
            }
            catch (Exception ex)
            {
                //Ignore
            }
        }
        // Both keys are always written, whether the call succeeded or failed.
        result.put(RESPONSE_CODE, responseCode);
        result.put(FILE_ID, fileId);
        return result;
    }

    /*
Update resumable file to MyCloud (Partial Multipart upload)
 */
    public int updateResumableFile(String fileId, long start, int size, boolean isLastChunk) throws Exception {
        // Sends bytes [start, start + size) of mUploadFile as the PUT body and returns the raw
        // HTTP status with no remapping. Unlike the POST methods, it lets exceptions propagate to
        // the caller.
        int responseCode;
        OutputStream outputPost = null;

        // The id comes from FILE_ID of createResumableFile; an empty id means that call did not
        // succeed.
        if (TextUtils.isEmpty(fileId)) {
            throw new IllegalArgumentException("Create file before updating content");
        }

        try {
            // For example, fileId "abc", start 2048 and isLastChunk false give
            // "/sdk/v2/files/abc/resumable/content?done=false&offset=2048".
            URL url = new URL(mRequestURL + String.format(MYCLOUD_RESUMABLE_PUT, fileId, isLastChunk, start));
            Timber.d("Upload URL: " + url.toString());
            URLConnection urlConnection = url.openConnection();

            /* urlConnection with time outs */
            urlConnection.setReadTimeout(READ_TIME_OUT);
            urlConnection.setConnectTimeout(CONNECTION_TIME_OUT);


            if (URLUtil.isHttpsUrl(url.toString())) {
                ((HttpsURLConnection) urlConnection).setRequestMethod("PUT");
            } else {
                ((HttpURLConnection) urlConnection).setRequestMethod("PUT");
            }

            //set header
            urlConnection.setRequestProperty("X-Correlation-ID", mCorId);
            urlConnection.setRequestProperty("Authorization", "Bearer " + mToken);
            // The body is raw file bytes; only the Content-Type header is set to this value.
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            urlConnection.setDoOutput(true);

            outputPost = new BufferedOutputStream(urlConnection.getOutputStream());

            //write file bytes
            if (mUploadFile != null) {
                // With no file set, the PUT goes out with an empty body.
                writeChunktoStream(outputPost, mUploadFile.getAbsolutePath(), start, size);
            }

            //clean up
            outputPost.flush();
            // Closed before reading the status, as in createResumableFile; the null stops the
            // catch from closing it again.
            outputPost.close();
            //clean up
            outputPost = null;

            // Response
            if (URLUtil.isHttpsUrl(url.toString())) {
                responseCode = ((HttpsURLConnection)urlConnection).getResponseCode();
            } else {
                responseCode = ((HttpURLConnection)urlConnection).getResponseCode();
            }
            Timber.d("updateResumableFileResponse code " + responseCode + " fileId: " + fileId);
        } catch (Exception e) {
            Timber.d("updateResumableFile network exception " + e.getMessage() + " fileId: " + fileId);
            try
            {
                if (outputPost != null)
                {
                    outputPost.close();
                }
            }
            catch (Exception ex)
            {
                //Ignore
            }
            // Rethrown after closing the stream, so the caller gets the original exception rather
            // than a status code.
            throw e;
        }

        return responseCode;
    }

    /*
Update resumable file to MyCloud (Partial Multipart upload)
 */
    public int updateResumableFile(String fileId) throws Exception {
        // Sends a PUT with done=true and no content to finish the resumable upload; returns
        // whatever HTTP status the server gives.
        int responseCode;

        if (TextUtils.isEmpty(fileId)) {
            throw new IllegalArgumentException("Create file before updating content");
        }

        // PUT with an empty body is sent through OkHttp
        final String url = mRequestURL + String.format(MYCLOUD_RESUMABLE_STATUS, fileId);
        Timber.d("Upload URL: " + url);

        // A new client with default settings is built on each call, so the 600000 ms timeouts
        // above do not apply here.
        final OkHttpClient httpClient = new OkHttpClient.Builder().build();

        // OkHttp rejects a PUT without a body, so an empty body with no media type is sent.
        RequestBody body = RequestBody.create(null, "");

        Request request = new Request.Builder()
            .url(url)
            .addHeader("X-Correlation-ID", mCorId)
            .addHeader("Authorization", "Bearer " + mToken)
            .put(body)
            .build();

        try {
            // execute blocks the calling thread. Any HTTP status, even an error status, comes back
            // as a code; only IOException reaches the catch.
            Response response = httpClient.newCall(request).execute();
            // handle response
            responseCode = response.code();
            Timber.d("updateResumableFileResponse code " + responseCode + " fileId: " + fileId);
        } catch (IOException ex) {
            Timber.d("updateResumableFile network exception " + ex.getMessage() + " fileId: " + fileId);
            throw ex;
        }

        return responseCode;
    }

    /**
     * Completes the request upload and receives a response from the server.
     *
     */
    public int finish() {

        // Sends JSON and file in one POST and returns the raw HTTP status, 1001 when the file
        // cannot be opened, or 1000 on any exception.
        int responseCode;
        OutputStream outputPost = null;

        if (TextUtils.isEmpty(mHeaderJsonString)) {
            throw new IllegalArgumentException("Header json object must be set before finish()");
        }
        if (mUploadFile != null) {
            //sanity check
            try {
                Timber.d("#### file name " + mUploadFile.getName());
                // Opening a stream checks that the file still exists and can be read right before
                // the upload; a failure returns 1001 without any network call.
                FileInputStream fis = new FileInputStream(mUploadFile.getAbsolutePath());
                fis.available();
            } catch (Exception ex) {
                Timber.e("File does not exist");
                return 1001;
            }
        }

        try {
            // Same path as the single-request upload, for example the base + "/sdk/v2/files" with
            // the optional conflict query.
            URL url = new URL(mRequestURL + MYCLOUD_UPLOAD_API + (mResolveConflict ? MYCLOUD_RESOLVE_NAME : ""));
            Timber.d("Upload URL: " + url.toString());
            URLConnection urlConnection = url.openConnection();
            /* urlConnection with time outs */
            urlConnection.setReadTimeout(READ_TIME_OUT);
            urlConnection.setConnectTimeout(CONNECTION_TIME_OUT);

            if (URLUtil.isHttpsUrl(url.toString())) {
                ((HttpsURLConnection) urlConnection).setRequestMethod("POST");
            } else {
                ((HttpURLConnection) urlConnection).setRequestMethod("POST");
            }

            //set header
            urlConnection.setRequestProperty("X-Correlation-ID", mCorId);
            urlConnection.setRequestProperty("Authorization", "Bearer " + mToken);
            urlConnection.setRequestProperty("Content-Type", "multipart/related;boundary=" + BOUNDARY);
            urlConnection.setDoOutput(true);

            outputPost = new BufferedOutputStream(urlConnection.getOutputStream());

            //write header data
            String fullTitlePart = addMultipartTitlePart(mHeaderJsonString);
            outputPost.write(fullTitlePart.getBytes());

            //write file if available
            if(mUploadFile!=null) {
                // The file part is a boundary line, a blank line and then the raw bytes; it has no
                // part headers of its own.
                outputPost.write(LINE_FEED.getBytes());
                outputPost.write(BARS.getBytes());
                outputPost.write(BOUNDARY.getBytes());
                outputPost.write(LINE_FEED.getBytes());

                //split
                outputPost.write(LINE_FEED.getBytes());

                //write file bytes
                writeStream(outputPost, mUploadFile);
            }

            //final split
            outputPost.write(LINE_FEED.getBytes());

            //final boundary
            outputPost.write(BARS.getBytes());
            outputPost.write(BOUNDARY.getBytes());
            outputPost.write(BARS.getBytes());

            //clean up
            outputPost.flush();
            outputPost.close();
            //clean up
            outputPost = null;

            // Response
            if (URLUtil.isHttpsUrl(url.toString())) {
                responseCode = ((HttpsURLConnection)urlConnection).getResponseCode();
            } else {
                responseCode = ((HttpURLConnection)urlConnection).getResponseCode();
            }
            Timber.d("finish Response code " + responseCode);
        } catch (Exception e) {
            // 1000 marks a local or network failure, as distinct from the 1001 file check above.
            responseCode = 1000;
            Timber.d("network exception " + e.getMessage());
            try
            {
                if (outputPost != null)
                {
                    outputPost.close();
                }
            }
            catch (Exception ex)
            {
                //Ignore
            }
        }

        return responseCode;
    }

    /**
     * Returns "\r\n--mycloud_boundary\r\n\r\n" followed by value, which is the opening boundary
     * plus the JSON part with no part headers.
     */
    private String addMultipartTitlePart(String value)
    {
        StringBuilder stringBuilder = new StringBuilder();
        try
        {
            //begin
            stringBuilder.append(LINE_FEED);
            stringBuilder.append(BARS);
            stringBuilder.append(BOUNDARY);
            stringBuilder.append(LINE_FEED);
            //split
            stringBuilder.append(LINE_FEED);
            //write body
            stringBuilder.append(value);
        }
        catch (Exception e)
        {
            Timber.e("cannot write title to stream");
        }

        return stringBuilder.toString();
    }

    /**
     * Read and write failures are logged and rethrown, so finish stops before the closing boundary
     * and reports a failure.
     */
    private void writeStream(OutputStream outputStream, File cameraFile)
    {
        // Copies the whole file to outputStream in blocks of at most 1024 bytes and closes the
        // file in every case.
        FileInputStream in = null;

        try
        {
            in = new FileInputStream(cameraFile);
            // available() gives the byte count for a local file. For 2500 bytes the loop reads
            // blocks of 1024, 1024 and 452.
            int size = in.available();
            int pos = 0;
            int count = 0;
            byte[] perBuffer = null;
            while (pos < size)
            {
                count = 1024;
                if (size - pos < 1024)
                    count = size - pos;
                perBuffer = new byte[count];
                count = in.read(perBuffer, 0, count);
                // An early end of file stops the copy instead of looping forever.
                if (count == -1)
                {
                    break;
                }
                outputStream.write(perBuffer);
                pos += count;
            }

        }
        catch (Exception e)
        {
            Timber.e("photo cannot write to stream");
            // Wrapped as unchecked so the method needs no throws clause.
            throw new RuntimeException(e);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception ex2)
                {
                    //meaningless
                }
            }
        }
    }

    /**
     * Copies the byte range starting at start, at most size bytes long and cut short at end of
     * file, in blocks of at most 1024. Errors are logged and rethrown unchanged.
     */
    private void writeChunktoStream(OutputStream outputStream, String cameraFileUrl, long start, int size) throws Exception
    {
        RandomAccessFile in = null;

        try
        {
            in = new RandomAccessFile(cameraFileUrl, "r");
            long fileSize = in.length();
            long pos = start;
            int count;
            // Exclusive end of the chunk as a long, so start + size cannot overflow int.
            long lastBytes = start + size;
            byte[] perBuffer;
            // Example: a 3000-byte file with start 2048 and size 1024 gives lastBytes 3072. The
            // first block is cut to fileSize - pos = 952 bytes, pos becomes 3000 and the loop ends
            // after writing 952 bytes.
            while ((pos < fileSize) && (pos < lastBytes))
            {
                // Seeks to pos on every block, so each read starts exactly at the running offset.
                in.seek(pos);
                count = 1024;
                if (fileSize - pos < 1024)
                    count = (int)(fileSize - pos);
                // Also stops the block at the end of the chunk.
                if (lastBytes - pos < count)
                    count = (int)(lastBytes - pos);
                perBuffer = new byte[count];
                count = in.read(perBuffer, 0, count);
                if (count == -1)
                {
                    break;
                }
                // Writes only the bytes actually read, even if read returned fewer than asked for.
                outputStream.write(perBuffer, 0, count);
                pos += count;
            }

        } catch (FileNotFoundException ex) {
            // A file deleted since addFilePart is logged on its own line; both catches rethrow so
            // updateResumableFile can close its stream and pass the error on.
            Timber.e("File not exist anymore: " + ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            Timber.e("photo cannot write to stream: " + ex.getMessage());
            throw ex;
        } finally {
            if (in != null) {
                try {
                    // Closed in finally so the file handle is released on success and on failure
                    // alike.
                    in.close();
                } catch (Exception ex2) {
                    //meaningless
                }
            }
        }
    }
}
