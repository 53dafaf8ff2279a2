/*
 * Shared helpers for the EngineM tests. newProcess uses reflection to clear the static singleton
 * fields and retry counters the engine keeps, first stopping any BackgroundJobManager that is
 * running; tests call it before and after each case so that no state carries over.
 * signedInWithAutoBackup writes the settings the engine reads at start, and cameraPhoto puts a
 * real file behind a MediaStore row. closedPortUrl gives a URL nothing answers, notification reads
 * the engine's posted notification, and await polls a condition while the background threads work.
 */
package com.selrovik.mycloud.backgroundjob;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.selrovik.mycloud.backgroundjob.job.BackgroundJobManager;
import com.selrovik.mycloud.backgroundjob.model.BackupSettings;
import com.selrovik.mycloud.backgroundjob.upload.AutoBackupUploadManager;
import com.selrovik.mycloud.backgroundjob.upload.ManualUploadManager;
import com.selrovik.mycloud.backgroundjob.upload.UploadStatusStorage;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.MyCloudUploadManager;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.connection.AutoBackupRoutePersist;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.connection.ManualUploadRoutePersist;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import host.DeviceServer;
import host.Phone;


/** Test helpers for engine M: a fresh process state, camera photos, a closed port, waiting. */
final class EngineM {

    private EngineM() {
    }

    /** Engine M keeps its state in process-wide singletons; each test starts as a new process. */
    static void newProcess() throws Exception {
        // set() nulls the instance field and returns the old value, so a manager left running by
        // an earlier test can be stopped; stop is skipped when none was ever created.
        BackgroundJobManager jobs = (BackgroundJobManager) set(BackgroundJobManager.class, "instance", null);
        if (jobs != null) {
            jobs.stop();
        }
        // Nulling each mInstance drops the object an earlier test left in that static field.
        for (Class<?> c : Arrays.asList(AutoBackupRoutePersist.class, ManualUploadRoutePersist.class,
                MyCloudUploadManager.class, ManualUploadManager.class, UploadStatusStorage.class)) {
            set(c, "mInstance", null);
        }
        set(AutoBackupUploadManager.class, "mGetUriReconnectAttempts", 0);
        set(AutoBackupUploadManager.class, "mBackupFolderReconnectAttempts", 0);
    }

    /**
     * Opens private access, then reads and writes the field with a null target, which works only
     * for static fields and throws for instance fields. Returns the value it replaced.
     */
    private static Object set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, value);
        return old;
    }

    /** The settings the React Native side stores at sign-in, with auto backup on. */
    static void signedInWithAutoBackup(Context context, String authUrl, String deviceServiceUrl, String clientId,
                                       String refreshToken, String deviceId) {
        BackupSettings.setAuthUrl(authUrl, context);
        BackupSettings.setClientId(clientId, context);
        BackupSettings.setRefreshToken(refreshToken, context);
        BackupSettings.setDeviceServiceURL(deviceServiceUrl, context);
        BackupSettings.setAutoBackupDeviceId(deviceId, context);
        BackupSettings.setNotificationTitleName("Backup", context);
        BackupSettings.setNotificationInterruptedTitle("Backup interrupted", context);
        BackupSettings.setEnableAutoBackup(true, context);
    }

    /** Signed in to the device stand-in, whose sign-in server is https. */
    static void signedInWithAutoBackup(Context context, DeviceServer device) {
        // Trusts the DeviceServer first, because the auth URL passed below is its https one, while
        // the device service URL is the plain one.
        device.trust();
        signedInWithAutoBackup(context, device.httpsUrl(), device.url(), device.clientId, device.refreshToken,
                device.deviceId);
    }

    /** Takes a photo as a camera app does: a MediaStore row in DCIM/Camera, then its bytes. */
    static File cameraPhoto(Context context, String name, int size) throws Exception {
        Phone.sharedStorage(context);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
        ContentResolver resolver = context.getContentResolver();
        Uri row = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File photo;
        // The DATA column gives the file path MediaStore assigned to the new row; writing the
        // bytes to that path makes the content URI and the File refer to the same photo.
        try (Cursor c = resolver.query(row, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            photo = new File(c.getString(0));
        }
        // DCIM/Camera may not exist yet; mkdirs creates the missing folders and does nothing when
        // they already exist.
        photo.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // A fixed pattern lets tests compare uploads byte for byte. For example, i = 8 gives 8*31
        // + 8/7 = 248 + 1 = 249, which the cast stores as the byte -7.
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31 + i / 7);
        }
        try (OutputStream out = new FileOutputStream(photo)) {
            out.write(bytes);
        }
        return photo;
    }

    /** An address on this machine where nothing listens. */
    static String closedPortUrl() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes on return, so the URL names a
        // port where nothing listens, unless another socket takes that port in the meantime.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    static Notification notification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 10 from Robolectric's NotificationManager shadow;
        // it is null until one is posted, which lets await poll it.
        return shadowOf(nm).getNotification(10);
    }

    /** Waits up to 20 s for the engine's background threads to bring about the condition. */
    static <T> T await(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        T value;
        // Both null and Boolean.FALSE mean "not yet", so a condition may return either a value to
        // wait for or a plain boolean; any other value ends the wait and is returned.
        while ((value = condition.call()) == null || Boolean.FALSE.equals(value)) {
            // The deadline is checked only after a failed call, so the condition is always tried
            // at least once, and a condition met at once never sleeps.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
        return value;
    }
}
