/*
 * Calls the WDTransferManager native module through ReactBridge with the JSON argument arrays that
 * JS sends. It then checks what reaches the DeviceServer, the preferences, the notifications and
 * the events sent back to JS. Each test starts a fresh process signed in to a new server, and
 * tearDown clears it. Uploads run on the engine's threads, so checks wait through EngineQ.await:
 * uploaded waits for a complete file, event for a matching bridge event and sumo for a log post.
 * ReactBridge.call answers read as "resolve ..." or "reject ...".
 */
package com.selrovik.solreno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import analytics.AnalyticsReporter;
import app.upload.db.UploadDatabase;
import auth.token.TokenStore;
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs;
import com.selrovik.keystone.android.upload.model.UploadItem;
import com.selrovik.keystone.android.upload.service.AutoBackupService;
import com.solreno.wdt.MainActivity;


import java.io.InputStream;

import host.AppTestRunner;
import host.DeviceServer;
import host.ReactBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The "WDTransferManager" module, called as the app's JS does, against the device stand-in. */
@RunWith(AppTestRunner.class)
public class WDTransferManagerModuleTest {

    private static final String M = "WDTransferManager";

    private Application app;
    private DeviceServer device;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        device = EngineQ.start(app);
    }

    @After
    public void tearDown() throws Exception {
        EngineQ.stop(device);
    }

    /**
     * Reads the content back through the resolver, so that the comparison uses the same bytes the
     * module can read.
     */
    private byte[] bytes(Uri photo) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(photo)) {
            return in.readAllBytes();
        }
    }

    /** Auto backup's file on the device once it is complete. */
    private DeviceServer.Entry uploaded(String name) throws Exception {
        // Returning null while the file is absent or still incomplete keeps await polling; the
        // entry is returned once it is complete.
        return EngineQ.await(app, () -> {
            DeviceServer.Entry e = device.file(name);
            return e != null && e.complete ? e : null;
        });
    }

    /** The first event with this name for this file. */
    private String event(String name, String fileId) throws Exception {
        // An event is its name, a space, then JSON; matching the quoted fileId picks out one
        // task's events.
        return EngineQ.await(app, () -> ReactBridge.events().stream()
                .filter(e -> e.startsWith(name + " ") && e.contains("\"fileId\":\"" + fileId + "\"")).findFirst().orElse(null));
    }

    @Test
    public void signInStoresTheDeviceAndLogoutForgetsIt() throws Exception {
        // signIn already ran in setUp, so the login's values are checked in preferences and the
        // token store, along with the token request the server received.
        assertEquals(device.url(), AutoSettingsPrefs.INSTANCE.getDeviceServiceUrl(app));
        assertEquals(device.deviceId, AutoSettingsPrefs.INSTANCE.getAutobackupDeviceId(app));
        assertEquals("root", AutoSettingsPrefs.INSTANCE.getAutobackupRootFolderId(app));
        assertEquals("Acme", AutoSettingsPrefs.INSTANCE.getManufacturer(app));
        assertTrue(TokenStore.INSTANCE.getAccessToken(app, false).startsWith("token-"));
        assertTrue(device.requests().contains("POST /oauth/token"));

        // After logout, the device id, the service URL and the refresh token all read as empty.
        ReactBridge.call(M, "logout", "[]");

        assertEquals("", AutoSettingsPrefs.INSTANCE.getAutobackupDeviceId(app));
        assertEquals("", AutoSettingsPrefs.INSTANCE.getDeviceServiceUrl(app));
        assertEquals("", TokenStore.INSTANCE.getRefreshToken(app));
    }

    @Test
    public void autoBackupUploadsCameraAndChosenFolderPhotos() throws Exception {
        // The screenshot lies outside the camera folder; it is uploaded only after its folder's
        // absolute path is passed to setAutoBackupFolders.
        Uri camera = EngineQ.photo(app, "DCIM/Camera", "IMG_0001.jpg", 3000);
        Uri screenshot = EngineQ.photo(app, "Pictures/Screenshots", "shot.jpg", 2000);
        String chosen = Environment.getExternalStoragePublicDirectory("Pictures/Screenshots").getPath();

        ReactBridge.call(M, "setAutoBackupFolders", "[[\"" + chosen + "\"]]");
        ReactBridge.call(M, "toggleCameraRollBackup", "[true]");

        for (String name : new String[] {"IMG_0001.jpg", "shot.jpg"}) {
            byte[] local = bytes(name.equals("shot.jpg") ? screenshot : camera);
            DeviceServer.Entry file = uploaded(name);
            assertArrayEquals(local, file.content());
            // The file's custom field holds the SHA-256 hex of its content, and its parent is a
            // folder under root whose name ends in " Camera Backup".
            assertEquals(EngineQ.sha256(local), file.custom);
            assertTrue(device.list("root").stream().anyMatch(f -> f.id.equals(file.parentId) && f.name.endsWith(" Camera Backup")));
        }
        // Last, a BackupProgress event must report completion.
        EngineQ.await(app, () -> ReactBridge.events().stream().anyMatch(e -> e.startsWith("BackupProgress") && e.contains("\"isCompleted\":true")));
    }

    @Test
    public void backupStatusAndHashLookUp() throws Exception {
        Uri clip = EngineQ.video(app, "DCIM/Camera", "VID_0001.mp4", 4000);
        ReactBridge.call(M, "toggleCameraRollBackup", "[true]");
        uploaded("VID_0001.mp4");
        // The app in front, with media access: the React host hands its context the activity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ReactBridge.context().onHostResume(Robolectric.buildActivity(MainActivity.class).setup().get());

        // getBackupProgress is polled until its answer reports completion; that answer must also
        // show the device as connected.
        String status = EngineQ.await(app, () -> {
            String answer = ReactBridge.call(M, "getBackupProgress", "[]");
            return answer.contains("\"isCompleted\":true") ? answer : null;
        });
        assertTrue(status, status.contains("\"isDeviceConnected\":true"));
        // getFileByHash resolves with the content Uri of the local media whose hash matches;
        // escaped slashes in the JSON answer are undone before comparing.
        assertEquals("resolve \"" + clip + "\"", ReactBridge.call(M, "getFileByHash", "[\"" + EngineQ.sha256(bytes(clip)) + "\"]").replace("\\/", "/"));
        // A hash that matches no file is rejected.
        assertTrue(ReactBridge.call(M, "getFileByHash", "[\"0123\"]").startsWith("reject [Can't find file by hash"));
    }

    @Test
    public void manualUploadOfTwoChosenFiles() throws Exception {
        Uri first = EngineQ.photo(app, "Pictures", "p1.jpg", 1500);
        Uri second = EngineQ.photo(app, "Pictures", "p2.jpg", 2500);

        // Each entry pairs the task id JS uses (fileId) with a content Uri and a target folder id.
        ReactBridge.call(M, "setUploadFiles", "[[{\"fileId\":\"m1\",\"fileUri\":\"" + first + "\",\"folderId\":\"root\"},"
                + "{\"fileId\":\"m2\",\"fileUri\":\"" + second + "\",\"folderId\":\"root\"}]]");

        assertArrayEquals(bytes(first), uploaded("p1.jpg").content());
        assertArrayEquals(bytes(second), uploaded("p2.jpg").content());
        assertEquals("root", device.file("p2.jpg").parentId);
        for (String id : new String[] {"m1", "m2"}) {
            // Each task must get an UploadProgress event of type COMPLETE, and afterwards nothing
            // is pending.
            String progress = event("UploadProgress", id);
            assertTrue(progress, progress.contains("\"type\":\"COMPLETE\""));
        }
        assertEquals("resolve {}", ReactBridge.call(M, "getPendingFiles", "[]"));
    }

    @Test
    public void aFileTheDeviceAlreadyHoldsIsReportedComplete() throws Exception {
        Uri photo = EngineQ.photo(app, "Pictures", "p1.jpg", 1500);
        ReactBridge.call(M, "setUploadFiles", "[[{\"fileId\":\"m1\",\"fileUri\":\"" + photo + "\",\"folderId\":\"root\"}]]");
        uploaded("p1.jpg");

        // The same photo is sent again under a new task id; because the server already holds that
        // content, the task must still be reported COMPLETE.
        ReactBridge.call(M, "setUploadFiles", "[[{\"fileId\":\"m2\",\"fileUri\":\"" + photo + "\",\"folderId\":\"root\"}]]");

        String progress = event("UploadProgress", "m2");
        assertTrue(progress, progress.contains("\"type\":\"COMPLETE\""));
    }

    @Test
    public void cancelDropsChosenUploads() throws Exception {
        // Offline, so no upload job runs while the uploads are cancelled; the hash jobs, which need
        // no network, done first, or one writes its item back after the cancel.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Uri first = EngineQ.photo(app, "Pictures", "p1.jpg", 1500);
        Uri second = EngineQ.photo(app, "Pictures", "p2.jpg", 2500);
        ReactBridge.call(M, "setUploadFiles", "[[{\"fileId\":\"m1\",\"fileUri\":\"" + first + "\",\"folderId\":\"root\"},"
                + "{\"fileId\":\"m2\",\"fileUri\":\"" + second + "\",\"folderId\":\"root\"}]]");
        // Both items must be in the database with a file name before anything is cancelled.
        EngineQ.await(app, () -> hashed("m1") && hashed("m2"));

        // Cancelling m1 removes only m1 from getPendingFiles; m2 is still listed as a JSON object.
        ReactBridge.call(M, "cancelUpload", "[[\"m1\"]]");
        String pending = ReactBridge.call(M, "getPendingFiles", "[]");
        assertTrue(pending, !pending.contains("\"m1\"") && pending.contains("\"m2\":{"));

        // cancelAllUploads empties the pending list, and the cancelled photo never reached the
        // server.
        ReactBridge.call(M, "cancelAllUploads", "[]");
        assertEquals("resolve {}", ReactBridge.call(M, "getPendingFiles", "[]"));
        assertEquals(null, device.file("p1.jpg"));
    }

    /**
     * Counts an item as hashed once it is stored with a file name; returns false while it is
     * missing.
     */
    private boolean hashed(String taskId) {
        UploadItem item = UploadDatabase.FACTORY.getOrCreate(app).getUploadItem(taskId);
        return item != null && item.getFileName() != null;
    }

    @Test
    public void disablingAutoBackupStopsItsService() throws Exception {
        // Turning backup on queues a start of AutoBackupService, which is read here without being
        // run.
        ReactBridge.call(M, "toggleCameraRollBackup", "[true]");
        assertEquals(AutoBackupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Turning it off queues a stop and clears the enable flag; after that,
        // restartCameraRollBackup queues no start.
        ReactBridge.call(M, "toggleCameraRollBackup", "[false]");

        assertEquals(AutoBackupService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(AutoSettingsPrefs.INSTANCE.getEnableBackup(app));
        ReactBridge.call(M, "restartCameraRollBackup", "[]");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedBackupShowsTheStoppedNotice() throws Exception {
        ReactBridge.call(M, "setNotificationOptions", "[{\"notificationTitle\":\"Backup\",\"stoppedNotificationTitle\":\"Backup stopped\","
                + "\"stoppedNotificationBody\":\"Sign in again\"}]");
        // Requests whose path contains /resumable get a 403, so every upload of the camera photo
        // is refused.
        device.fail("/resumable", 403, 1000);
        EngineQ.photo(app, "DCIM/Camera", "IMG_0001.jpg", 3000);

        ReactBridge.call(M, "toggleCameraRollBackup", "[true]");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test waits for notification id 2, which must carry the stopped title and body from
        // setNotificationOptions; its content intent must set isAutobackupStopped, and
        // BackupProgress must report access denied.
        Notification notice = EngineQ.await(app, () -> shadowOf(nm).getNotification(2));
        assertEquals("Backup stopped", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sign in again", notice.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(notice.contentIntent).getSavedIntent().getBooleanExtra("isAutobackupStopped", false));
        EngineQ.await(app, () -> ReactBridge.events().stream().anyMatch(e -> e.startsWith("BackupProgress") && e.contains("\"isAccessDenied\":true")));
        assertEquals(null, device.file("IMG_0001.jpg"));
    }

    @Test
    public void aFileThatIsGoneIsReportedAsAnError() throws Exception {
        // The Uri names a media row that was never inserted, so the task must report ERROR and no
        // request under /files may reach the server.
        ReactBridge.call(M, "setUploadFiles", "[[{\"fileId\":\"gone\",\"fileUri\":\"content://media/external/images/media/99\",\"folderId\":\"root\"}]]");

        String progress = event("UploadProgress", "gone");
        assertTrue(progress, progress.contains("\"type\":\"ERROR\""));
        assertTrue(device.requests().stream().noneMatch(r -> r.contains("/files")));
    }

    /** The n-th Sumo log post with this message id, once the log sink has it. */
    private JSONObject sumo(String msgId, int n) throws Exception {
        // Log posts are raw JSON strings; this finds the n-th one (counting from 0) whose text
        // contains the quoted message id and parses it once it has arrived.
        return new JSONObject(EngineQ.await(app, () -> device.logPosts().stream()
                .filter(p -> p.contains("\"" + msgId + "\"")).skip(n).findFirst().orElse(null)));
    }

    private void upload(Uri... photos) throws Exception {
        StringBuilder files = new StringBuilder();
        for (Uri photo : photos) {
            files.append(files.length() == 0 ? "" : ",").append("{\"fileId\":\"").append(photo.getLastPathSegment())
                    .append("\",\"fileUri\":\"").append(photo).append("\",\"folderId\":\"root\"}");
        }
        ReactBridge.call(M, "setUploadFiles", "[[" + files + "]]");
    }

    @Test
    public void aRefusedBackupsUploadEventLogReachesSumoWithItsSizeAndDate() throws Exception {
        ReactBridge.call(M, "toggleSumoLogEnabled", "[true]");
        Uri photo = EngineQ.photo(app, "DCIM/Camera", "IMG_0001.jpg", 3000);
        long added;
        // DATE_ADDED is stored in seconds, so it is multiplied by 1000 before being formatted for
        // comparison with cTime.
        try (Cursor row = app.getContentResolver().query(photo, new String[] {MediaStore.MediaColumns.DATE_ADDED}, null, null, null)) {
            row.moveToFirst();
            added = row.getLong(0);
        }
        // Uploads are refused with a 409 so that a TRANSFER_ERRORS post is produced.
        device.fail("/resumable", 409, 1000);

        ReactBridge.call(M, "toggleCameraRollBackup", "[true]");

        // In the first post with this message id, the first log in its message array must carry
        // the photo's 3000-byte size and its formatted date.
        JSONObject errors = sumo("ANDROID_A: TRANSFER_ERRORS", 0);
        JSONObject log = errors.getJSONArray("message").getJSONObject(0);
        assertEquals(errors.toString(), 3000, log.getLong("size"));
        assertEquals(AnalyticsReporter.formatDate(added * 1000), log.getString("cTime"));
        // Every message names the user by the same hash of its id.
        for (String post : device.logPosts()) {
            assertEquals(post, errors.getString("userId"), new JSONObject(post).getString("userId"));
        }
    }

    @Test
    public void sentUploadEventLogsAreNotSentAgain() throws Exception {
        ReactBridge.call(M, "toggleSumoLogEnabled", "[true]");
        // Two rounds each upload one new photo, of 1000 then 2000 bytes; round i waits for the
        // i-th TRANSFER_STATISTIC post and expects a count of 1, so the first upload is not
        // counted again.
        for (int i = 1; i <= 2; i++) {
            upload(EngineQ.photo(app, "Pictures", "p" + i + ".jpg", 1000 * i));

            assertEquals(1, sumo("ANDROID_M: TRANSFER_STATISTIC", i - 1).getJSONObject("message").getInt("count"));
        }
    }

    @Test
    public void failedUploadsOfOneKindAreReportedTogether() throws Exception {
        ReactBridge.call(M, "toggleSumoLogEnabled", "[true]");
        device.fail("/resumable", 409, 1000);

        upload(EngineQ.photo(app, "Pictures", "p1.jpg", 1000), EngineQ.photo(app, "Pictures", "p2.jpg", 2000));

        // Both refused uploads arrive in one post's message array, and its second entry records 2
        // similar errors.
        JSONArray logs = sumo("ANDROID_M: TRANSFER_ERRORS", 0).getJSONArray("message");
        assertEquals(2, logs.length());
        assertEquals(2, logs.getJSONObject(1).getInt("similarErrors"));
    }
}
