package app.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import app.media.CameraBackupScanner;
import host.DeviceServer;
import host.ReactBridge;
import org.junit.Test;

/** Engine W's automatic backup from the phone's start: boot, camera scan, upload to the device. */
public class AutoBackupTest extends EngineW {

    @Test
    public void bootScansCameraRollAndUploadsNewPhoto() throws Exception {
        try (DeviceServer device = DeviceServer.start()) {
            signedIn(app, device);
            File photo = cameraPhoto(app, "IMG_0001.jpg", 3000);

            ReactBridge.broadcast(Intent.ACTION_BOOT_COMPLETED);

            DeviceServer.Entry uploaded = await(() -> {
                DeviceServer.Entry e = device.file(photo.getName());
                return e != null && e.complete ? e : null;
            });
            assertArrayEquals(Files.readAllBytes(photo.toPath()), uploaded.content());
            assertEquals(device.file(CameraBackupScanner.Companion.getDeviceName()).id, uploaded.parentId);
            String done = await(() -> ReactBridge.events().stream()
                    .filter(e -> e.startsWith("BackupProgress") && e.contains("\"isCompleted\":true")).findFirst().orElse(null));
            assertTrue(done, done.contains("\"ImagesLeft\":0"));
        }
    }
}
