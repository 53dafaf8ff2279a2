/*
 * Tests of the auto-backup rules, each run against a local DeviceServer that the test starts,
 * signs into and closes. The route test forces failures and, after each one, reads the chosen URL
 * from the task and the route type from stored preferences. The dedupe test seeds a device folder
 * and boots the app. The version test calls the hash rule directly. The concurrency test compares
 * the WorkManager works tagged AUTOBACKUP with the jobs the upload manager holds.
 */
package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.auth.TokenStore;
import app.media.CameraBackupScanner;
import app.media.FileHashResolver;
import com.selrovik.keystone.android.upload.model.UploadTask;
import com.selrovik.keystone.android.upload.upload.connection.ConnectionPreferences;
import com.selrovik.keystone.android.upload.upload.connection.RouteType;

import java.nio.file.Files;

import host.DeviceServer;
import host.ReactBridge;
import org.junit.Test;
import upload2.UploadRouteManager;

/** The rules engine W's jobs rest on: route choice, dedupe against the device's files, batch size. */
public class BackupRulesTest extends EngineW {

    @Test
    public void routeIsTheFirstThatAnswersInOrderDnsLanPortForward() throws Exception {
        try (DeviceServer device = DeviceServer.start()) {
            signedIn(app, device);
            UploadTask task = new UploadTask().setDeviceId(device.deviceId)
                    .setAccessToken(TokenStore.INSTANCE.getValidToken(app, false, false));
            task.setAutoUpload(true);
            UploadRouteManager routes = UploadRouteManager.Companion.getInstance(app);
            // Fetched once, before any update, and read again after each update, so the test
            // expects every route change to show through this same preferences object.
            ConnectionPreferences stored = routes.connectionFor(true);

            // With the DNS route answering 404, the first update must settle on the LAN route and
            // mark it INTERNAL.
            device.fail("/dns/", 404, 1000);
            routes.scheduleRouteUpdate(task);
            assertEquals(device.routeUrl("lan"), task.getDeviceURL());
            assertEquals(RouteType.INTERNAL, stored.getRouteType());

            // The stored route is tried first; once it stops answering the next one is chosen.
            device.fail("/lan/", 404, 1000);
            routes.scheduleRouteUpdate(task);
            assertEquals(device.routeUrl("pf"), task.getDeviceURL());
            assertEquals(RouteType.PF, stored.getRouteType());
        }
    }

    @Test
    public void photoAlreadyOnDeviceUnderItsNameIsNotUploadedAgain() throws Exception {
        try (DeviceServer device = DeviceServer.start()) {
            // An older device without hash search: the scan matches names, sizes and dates.
            device.apiVersion = "";
            device.firmware = "4.0.0-1";
            signedIn(app, device);
            // The bytes are read so that the device copy made below has the same content as the
            // phone's photo.
            byte[] old = Files.readAllBytes(cameraPhoto(app, "IMG_0006.jpg", 3000).toPath());
            DeviceServer.Entry folder = device.add("root", CameraBackupScanner.Companion.getDeviceName(), null);
            // Uploaded before under the name the device gave it on a name conflict.
            device.add(folder.id, "IMG_0006_1.jpg", old);
            cameraPhoto(app, "IMG_0007.jpg", 2500);

            // In this test, the boot broadcast is what starts the camera scan.
            ReactBridge.broadcast(Intent.ACTION_BOOT_COMPLETED);

            landed(device, "IMG_0007.jpg");
            // Only the new photo is sent: nothing appears under the old photo's own name, and the
            // folder holds just IMG_0006_1.jpg and IMG_0007.jpg.
            assertNull(device.file("IMG_0006.jpg"));
            assertEquals(2, device.list(folder.id).size());
        }
    }

    @Test
    public void devicesWithoutAnApiVersionHashFromPortalVersion5_10_0_01On() {
        assertTrue(FileHashResolver.INSTANCE.isMinimumVersionMet("5.10.1", ""));
        assertTrue(FileHashResolver.INSTANCE.isMinimumVersionMet("6.0.0-01", ""));
        // The version numbers match the threshold, but the build is lower (-00 against -01), so it
        // falls below.
        assertFalse(FileHashResolver.INSTANCE.isMinimumVersionMet("5.10.0-00", ""));
    }

    @Test
    public void atMostTwoUploadsRunAtOnce() throws Exception {
        try (DeviceServer device = DeviceServer.start()) {
            signedIn(app, device);
            for (int i = 1; i <= 3; i++) {
                cameraPhoto(app, "IMG_001" + i + ".jpg", 1000 + i);
            }

            ReactBridge.broadcast(Intent.ACTION_BOOT_COMPLETED);

            // The scan queues all three; the queue hands WorkManager two uploads at a time.
            WorkManager workManager = WorkManager.getInstance(app);
            await(() -> workManager.getWorkInfosByTag("AUTOBACKUP").get().size() >= 2);
            // The pause and the idle give a third job time to be handed over before the count, so
            // seeing exactly two shows the cap rather than a slow start.
            Thread.sleep(200);
            ReactBridge.idle();
            assertEquals(2, workManager.getWorkInfosByTag("AUTOBACKUP").get().size());
            // The upload manager still counts all three jobs while only two are in WorkManager.
            assertEquals(3, AutoBackupUploadManager.Companion.getInstance(app).getJobCount(device.deviceId));

            // Once the third photo has landed, all three works are expected to end SUCCEEDED.
            landed(device, "IMG_0013.jpg");
            await(() -> workManager.getWorkInfosByTag("AUTOBACKUP").get().stream()
                    .filter(w -> w.getState() == WorkInfo.State.SUCCEEDED).count() == 3);
        }
    }
}
