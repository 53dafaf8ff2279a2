/*
 * Robolectric tests of auto-backup from the boot broadcast on, with EngineM setting up sign-in,
 * photos and process state before and after each test. boot() sends BOOT_COMPLETED and lets the
 * main looper deliver it. Robolectric only records started services, so boot() then builds and
 * starts the recorded CameraScannerService itself. The tests check the upload that lands on a
 * DeviceServer, that nothing starts with auto-backup off, and the notification shown when the
 * device can't be reached.
 */
package com.selrovik.mycloud.backgroundjob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import com.selrovik.mycloud.backgroundjob.model.BackupSettings;
import com.selrovik.mycloud.backgroundjob.service.CameraScannerService;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.MyCloudUploadManager;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.connection.AutoBackupRoutePersist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import host.AppTestRunner;
import host.DeviceServer;
import host.Phone;

/** Engine M from the phone's start: the boot broadcast, the camera scanner and what it does. */
@RunWith(AppTestRunner.class)
public class CameraScannerServiceTest {

    private Application app;
    /**
     * Set only when boot() actually started the service, so tearDown destroys it only in that
     * case.
     */
    private ServiceController<CameraScannerService> scanner;
    private File photo;

    @Before
    public void setUp() throws Exception {
        EngineM.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        if (scanner != null) {
            scanner.destroy();
        }
        EngineM.newProcess();
    }

    /** Delivers BOOT_COMPLETED to the manifest's receivers and runs the service they start. */
    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast only queues the broadcast; idling the main looper delivers it to the
        // manifest's receivers.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no receiver asked for a service; boot() then builds nothing and returns null.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            assertEquals(CameraScannerService.class.getName(), started.getComponent().getClassName());
            // Runs onCreate, then onStartCommand with flags 0 and start id 1, as Android does for
            // a first start.
            scanner = Robolectric.buildService(CameraScannerService.class, started).create().startCommand(0, 1);
        }
        return started;
    }

    @Test
    public void bootWithAutoBackupOnUploadsNewPhotoToDevice() throws Exception {
        try (DeviceServer device = DeviceServer.start()) {
            EngineM.signedInWithAutoBackup(app, device);
            Phone.onWifi(app);
            photo = EngineM.cameraPhoto(app, "IMG_0001.jpg", 3000);

            boot();

            // The lambda yields null until the device lists the photo as complete, and the entry
            // once it does.
            DeviceServer.Entry uploaded = EngineM.await(() -> {
                DeviceServer.Entry e = device.file(photo.getName());
                return e != null && e.complete ? e : null;
            });
            assertArrayEquals(Files.readAllBytes(photo.toPath()), uploaded.content());
            // The photo must sit in the folder named by the upload manager, not merely somewhere
            // on the device.
            assertEquals(device.file(MyCloudUploadManager.getUploadFolderName()).id, uploaded.parentId);
        }
    }

    @Test
    public void bootWithAutoBackupOffStartsNothing() throws Exception {
        // Both URLs point at a closed port, so any network attempt would fail; in this test none
        // should be made.
        EngineM.signedInWithAutoBackup(app, EngineM.closedPortUrl(), EngineM.closedPortUrl(), "app", "refresh", "device-1");
        BackupSettings.setEnableAutoBackup(false, app);
        photo = EngineM.cameraPhoto(app, "IMG_0001.jpg", 1000);

        // Auto-backup is turned off after sign-in, so the boot broadcast must start no service.
        assertNull(boot());
    }

    @Test
    public void unreachableDeviceShowsInterruptedNotification() throws Exception {
        // No DeviceServer is running, so every route fails and the backup is reported as
        // interrupted.
        EngineM.signedInWithAutoBackup(app, EngineM.closedPortUrl(), EngineM.closedPortUrl(), "app", "refresh", "device-1");
        AutoBackupRoutePersist.getInstance(app).setAccessToken("token");
        photo = EngineM.cameraPhoto(app, "IMG_0001.jpg", 1000);

        boot();

        Notification shown = EngineM.await(() -> EngineM.notification(app));
        assertEquals("Backup interrupted", shown.extras.getString(Notification.EXTRA_TITLE));
        // Android shows a notification only on a channel the app made.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shown.getChannelId());
        assertNotNull(nm.getNotificationChannel(shown.getChannelId()));
    }
}
