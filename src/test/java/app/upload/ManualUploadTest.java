/*
 * Drives EngineW's manual upload as the React Native side starts it. Each test signs in against a
 * fresh DeviceServer, makes a camera photo and hands it to ManualUploadManager.addAll as a
 * one-item array built by files(). It then waits for what reaches the device and for what the
 * bridge emits. The checks cover the uploaded bytes and their SHA-256 hex in the entry's custom
 * field, a COMPLETE or ERROR UploadProgress event, a WorkManager retry after one refused request,
 * and a file deleted before its turn. app, signedIn, cameraPhoto, contentUri, landed and await are
 * inherited from EngineW.
 */
package app.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import host.DeviceServer;
import host.ReactBridge;
import org.junit.Test;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.selrovik.keystone.android.upload.upload.workers.UploadWorker;

/** Engine W's manual uploads: files the app hands over are hashed, then uploaded to the device. */
public class ManualUploadTest extends EngineW {

    /**
     * Builds the array shape addAll takes: a single map holding the file's id, a content URI for
     * the file and the target folder id.
     */
    private JavaOnlyArray files(String fileId, File file, String folderId) {
        return JavaOnlyArray.of(JavaOnlyMap.of("fileId", fileId, "fileUri", contentUri(app, file), "folderId", folderId));
    }

    @Test
    public void fileIsHashedThenUploadedWithItsHash() throws Exception {
        try (DeviceServer device = DeviceServer.start()) {
            signedIn(app, device);
            File photo = cameraPhoto(app, "IMG_0002.jpg", 5000);
            byte[] bytes = Files.readAllBytes(photo.toPath());

            ManualUploadManager.Companion.getInstance(app).addAll(files("file-1", photo, "root"));

            DeviceServer.Entry uploaded = landed(device, photo.getName());
            assertArrayEquals(bytes, uploaded.content());
            // Signum 1 makes BigInteger read the 32 digest bytes as non-negative, and %064x pads
            // to 64 hex digits, so a digest that starts with a zero byte keeps its leading zeros
            // and can equal the entry's custom value exactly.
            String sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
            assertEquals(sha256, uploaded.custom);
            // Takes the first UploadProgress event the bridge recorded, polling until one exists;
            // the event itself is the assertion's message, so a failure shows what arrived.
            String done = await(() -> ReactBridge.events().stream()
                    .filter(e -> e.startsWith("UploadProgress")).findFirst().orElse(null));
            assertTrue(done, done.contains("\"type\":\"COMPLETE\""));
        }
    }

    @Test
    public void failedRequestIsRetriedByWorkManager() throws Exception {
        try (DeviceServer device = DeviceServer.start()) {
            signedIn(app, device);
            File photo = cameraPhoto(app, "IMG_0004.jpg", 4000);
            // Arranges one 503 on the resumable-create path, so the upload needs a second run;
            // that is why two run attempts and two POSTs are expected below.
            device.fail("/files/resumable", 503, 1);

            ManualUploadManager.Companion.getInstance(app).addAll(files("file-4", photo, "root"));

            DeviceServer.Entry uploaded = landed(device, photo.getName());
            assertArrayEquals(Files.readAllBytes(photo.toPath()), uploaded.content());
            // Picks the UploadWorker job among the work tagged MANUAL; the final get() throws if
            // there is no such work.
            WorkInfo upload = WorkManager.getInstance(app).getWorkInfosByTag("MANUAL").get().stream()
                    .filter(w -> w.getTags().contains(UploadWorker.class.getName())).findFirst().get();
            assertEquals(2, upload.getRunAttemptCount());
            assertEquals(2, device.requests().stream().filter(r -> r.startsWith("POST ") && r.contains("/sdk/v2/files/resumable")).count());
        }
    }

    /** The harmless mistake: a file removed from the phone before its turn is reported, not sent. */
    @Test
    public void removedFileEndsAsErrorWithoutUpload() throws Exception {
        try (DeviceServer device = DeviceServer.start()) {
            signedIn(app, device);
            File photo = cameraPhoto(app, "IMG_0005.jpg", 2000);
            JavaOnlyArray files = files("file-5", photo, "root");
            // The MediaStore row is deleted after the array is built, so addAll receives a content
            // URI that no longer resolves.
            app.getContentResolver().delete(android.net.Uri.parse(contentUri(app, photo)), null, null);

            ManualUploadManager manager = ManualUploadManager.Companion.getInstance(app);
            manager.addAll(files);

            String progress = await(() -> ReactBridge.events().stream()
                    .filter(e -> e.startsWith("UploadProgress")).findFirst().orElse(null));
            assertTrue(progress, progress.contains("\"type\":\"ERROR\"") && progress.contains("\"fileId\":\"file-5\""));
            // After the error, no job is left counted for this device.
            assertEquals(0, manager.getJobCount(device.deviceId));
            // No resumable request at all shows that the file was reported without an upload being
            // started.
            assertTrue(device.requests().stream().noneMatch(r -> r.contains("/files/resumable")));
        }
    }
}
