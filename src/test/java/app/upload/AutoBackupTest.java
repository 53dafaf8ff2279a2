/*
 * End-to-end runs of auto backup against a local DeviceServer. After signedIn, a camera photo is
 * created, and a system broadcast (boot or charger) must end with the photo stored whole on the
 * device. The tests also check the bytes, the parent folder and the BackupProgress event sent to
 * JavaScript. With Sumo logging on, they check the transfer-statistic message posted to
 * DeviceServer. Each test starts from fresh process state through EngineW.
 */
package app.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import app.media.CameraBackupScanner;
import com.selrovik.keystone.android.upload.model.AutoSettingsStore;
import host.DeviceServer;
import host.ReactBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import com.solreno.wdt.MainActivity;

/** Engine W's automatic backup from the phone's start: boot, camera scan, upload to the device. */
public class AutoBackupTest extends EngineW {

    @Test
    public void bootScansCameraRollAndUploadsNewPhoto() throws Exception {
        try (DeviceServer device = DeviceServer.start()) {
            signedIn(app, device);
            // The size only sets how many bytes are written; cameraPhoto derives the content from
            // the name.
            File photo = cameraPhoto(app, "IMG_0001.jpg", 3000);

            ReactBridge.broadcast(Intent.ACTION_BOOT_COMPLETED);

            DeviceServer.Entry uploaded = landed(device, photo.getName());
            assertArrayEquals(Files.readAllBytes(photo.toPath()), uploaded.content());
            // The upload must land in the folder named after CameraBackupScanner's device name.
            assertEquals(device.file(CameraBackupScanner.Companion.getDeviceName()).id, uploaded.parentId);
            String done = await(() -> ReactBridge.events().stream()
                    .filter(e -> e.startsWith("BackupProgress") && e.contains("\"isCompleted\":true")).findFirst().orElse(null));
            // The event's text serves as the assertion message.
            assertTrue(done, done.contains("\"ImagesLeft\":0"));
        }
    }

    @Test
    public void chargerConnectedWhileAppOpenBacksUpNewPhoto() throws Exception {
        try (DeviceServer device = DeviceServer.start()) {
            signedIn(app, device);
            File photo = cameraPhoto(app, "IMG_0008.jpg", 2000);
            // The activity is set up before the broadcast, so the charger path runs while the app
            // is open.
            Robolectric.buildActivity(MainActivity.class).setup();

            ReactBridge.broadcast(Intent.ACTION_POWER_CONNECTED);

            landed(device, photo.getName());
        }
    }

    @Test
    public void uploadEventLogIsSentToSumo() throws Exception {
        try (DeviceServer device = DeviceServer.start()) {
            signedIn(app, device);
            AutoSettingsStore.INSTANCE.setSumologEnabled(true, app);
            File photo = cameraPhoto(app, "IMG_0003.jpg", 3000);

            ReactBridge.broadcast(Intent.ACTION_BOOT_COMPLETED);

            JSONObject statistic = new JSONObject(await(() -> device.logPosts().stream()
                    .filter(p -> p.contains("\"ANDROID_A: TRANSFER_STATISTIC\"")).findFirst().orElse(null)));
            JSONObject summary = statistic.getJSONObject("message");
            assertEquals(1, summary.getInt("count"));
            assertEquals("[\"PREPARED:1:0:0\",\"CREATED:1:0:0\",\"COMMITTED:1:0:0\"]", summary.getJSONArray("images").toString());
            assertEquals(0, statistic.getJSONObject("counts").getInt("pending"));
            // Every message names the user by the same hash of its id.
            for (String post : device.logPosts()) {
                // Each post's text is the assertion message, so a mismatch shows which post
                // differed.
                assertEquals(post, statistic.getString("userId"), new JSONObject(post).getString("userId"));
            }
        }
    }
}
