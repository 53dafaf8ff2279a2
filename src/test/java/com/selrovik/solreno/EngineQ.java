/*
 * Gives the engine Q tests a clean start and drives the engine the way the app would. A test calls
 * start first, which clears the process-wide singletons, prepares the phone, starts a DeviceServer
 * and signs in through the React bridge; stop clears the singletons again and closes the server.
 * photo and video put media files on shared storage with matching MediaStore rows. await polls a
 * condition and runs any services the engine asked to start, because uploads happen on the
 * engine's own threads.
 */
package com.selrovik.solreno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import analytics.Analytics;
import app.autobackup.AutoBackupService2;
import app.autobackup.LazyValue;
import app.autobackup.ManualUploadManager2;
import app.upload.alarm.UploadAlarmScheduler;
import app.upload.db.UploadDatabase;
import auth.token.TokenStore;
import app.backup.bridge.ReactEventSender;
import com.selrovik.keystone.android.upload.service.AutoBackupService;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import host.DeviceServer;
import host.Phone;
import host.MediaStoreStandIn;
import host.ReactBridge;
import io.objectbox.BoxStore;
import kotlin.jvm.functions.Function1;
import upload.UploadJobManager;
import upload2.UploadRouteManager;

import org.robolectric.Robolectric;

/** Test helpers for engine Q: a fresh process, sign-in as the JS side does it, photos, waiting. */
final class EngineQ {

    private EngineQ() {
    }

    /** Engine Q keeps its state in process-wide singletons; each test starts as a new process. */
    static void newProcess() throws Exception {
        // reset returns null when the holder was never filled, hence the null checks; when it was
        // filled, the old job manager is stopped so its work does not carry into the next test.
        Object jobs = reset(UploadJobManager.JobManagerSingleton, UploadJobManager.class);
        if (jobs != null) {
            ((UploadJobManager) jobs).getInstance().stop();
        }
        // The old database's BoxStore is read from its private store field and closed before a
        // later test builds a new one.
        Object database = reset(UploadDatabase.FACTORY, UploadDatabase.class);
        if (database != null) {
            ((BoxStore) field(UploadDatabase.class, "store").get(database)).close();
        }
        reset(AutoBackupService2.Companion, AutoBackupService2.class);
        reset(ManualUploadManager2.Companion, ManualUploadManager2.class);
        reset(UploadRouteManager.Companion, UploadRouteManager.class);
        reset(UploadAlarmScheduler.Companion, UploadAlarmScheduler.class);
        // These static fields are not in LazyValue holders, so reset can't clear them and they are
        // set back by hand; for static fields the target passed to set is null.
        field(TokenStore.class, "cachedToken").set(null, "");
        field(TokenStore.class, "preferences").set(null, null);
        field(ReactEventSender.class, "lastProgressTime").set(null, 0L);
        field(Analytics.class, "cloudLogUrl").set(null, "");
    }

    /**
     * Finds a declared field, private or static, and makes it accessible; callers pass null as the
     * target for static fields.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Empties a singleton holder so that its next use builds a new instance; returns the old one. */
    private static Object reset(LazyValue<?, ?> holder, Class<?> type) throws Exception {
        Field value = field(LazyValue.class, "value");
        Object old = value.get(holder);
        // Only a filled holder is changed; an empty one is left as it is and null is returned.
        if (old != null) {
            // The new creator builds the type through its constructor taking a Context, so the
            // type must declare one or getDeclaredConstructor throws NoSuchMethodException.
            Constructor<?> constructor = type.getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);
            // Reflection's checked exceptions can't leave a Function1, so they are wrapped in an
            // IllegalStateException.
            Function1<Object, Object> creator = context -> {
                try {
                    return constructor.newInstance(context);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            };
            // The creator is installed before the value is cleared, so the holder's next use
            // builds a fresh instance from its Context.
            field(LazyValue.class, "creator").set(holder, creator);
            value.set(holder, null);
        }
        return old;
    }

    /** The phone is on Wi-Fi and its shared storage is mounted with the media provider. */
    static void phone(Application app) {
        MediaStoreStandIn.install();
        Phone.sharedStorage(app);
        Phone.onWifi(app);
    }

    /** A new process on a phone signed in to a new device stand-in. */
    static DeviceServer start(Application app) throws Exception {
        // The reset comes before sign-in so that login fills new singletons rather than ones left
        // by an earlier test.
        newProcess();
        phone(app);
        DeviceServer device = DeviceServer.start();
        // The server must be running before signIn, because login sends its URLs and tokens.
        signIn(device);
        return device;
    }

    static void stop(DeviceServer device) throws Exception {
        // Engine state is cleared, stopping jobs and closing the database, before the server is
        // closed.
        newProcess();
        device.close();
    }

    /** Signs in to the device stand-in and picks it for auto backup, as the JS side does. */
    static void signIn(DeviceServer device) throws Exception {
        device.trust();
        // The arguments are a JSON array as JS would send it: the first object holds the server's
        // auth domain, client id, refresh token and URLs, with the service and network URLs both
        // pointing at the one server, and the second describes the phone.
        ReactBridge.call("WDTransferManager", "login", "[{\"auth0Domain\":\"" + device.auth0Domain()
                + "\",\"clientId\":\"" + device.clientId + "\",\"refreshToken\":\"" + device.refreshToken
                + "\",\"deviceServiceUrl\":\"" + device.url() + "\",\"deviceNetworkUrl\":\"" + device.url()
                + "\",\"configServiceUrl\":\"" + device.configServiceUrl() + "\",\"userID\":\"user-1\",\"isDeviceHashSupported\":true},"
                + "{\"uniqueId\":\"phone-1\",\"manufacturer\":\"Acme\",\"model\":\"Phone 1\"}]");
        // Auto backup is aimed at the server's device with folder id "root"; tests later look for
        // backup folders under root.
        ReactBridge.call("WDTransferManager", "setAutoBackupDeviceId", "[\"" + device.deviceId + "\",\"root\"]");
        ReactBridge.call("WDTransferManager", "setManualUploadDeviceId", "[\"" + device.deviceId + "\"]");
    }

    /** A photo as a camera app leaves it: its bytes in a shared folder, then its MediaStore row. */
    static Uri photo(Context context, String folder, String name, int size) throws Exception {
        return media(context, folder, name, size, "image/jpeg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    static Uri video(Context context, String folder, String name, int size) throws Exception {
        return media(context, folder, name, size, "video/mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    private static Uri media(Context context, String folder, String name, int size, String mime, Uri collection) throws Exception {
        // The file goes under the public directory named by folder, and any missing parent
        // directories are created first.
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is i*31 plus the name's hash, cut to 8 bits, so two files of the same size
            // still differ; for example, at i = 2 the byte is the low 8 bits of 62 +
            // name.hashCode().
            bytes[i] = (byte) (i * 31 + name.hashCode());
        }
        Files.write(file.toPath(), bytes);
        ContentValues values = new ContentValues();
        // The Images column names are used for videos too; they are the shared MediaColumns names.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
        // insert returns the new row's content Uri, which tests pass to the module and read back
        // through the resolver.
        return context.getContentResolver().insert(collection, values);
    }

    /** Runs the auto-backup service for each start the app asked for, as Android would. */
    static void runStartedServices(Application app) {
        ReactBridge.idle();
        // getNextStartedService removes each intent it returns, so the loop ends once the queue is
        // empty and no start is run twice.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Only starts of the auto-backup service are run; any other started intent is dropped.
            if (started.getComponent().getClassName().equals(AutoBackupService.class.getName())) {
                // Each start builds a fresh service, creates it and sends it one start command
                // with flags 0 and start id 1.
                Robolectric.buildService(AutoBackupService.class, started).create().startCommand(0, 1);
            }
        }
    }

    /** Waits up to 30 s for the engine's threads to bring the condition about, running started services. */
    static <T> T await(Application app, Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        T value;
        // A condition counts as unmet while it returns null or Boolean.FALSE; any other value,
        // such as a found object or true, ends the wait and is returned.
        while ((value = condition.call()) == null || Boolean.FALSE.equals(value)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Services are run on every poll, because the condition may depend on the backup
            // service having run.
            runStartedServices(app);
            Thread.sleep(50);
        }
        return value;
    }

    /**
     * Returns the lowercase hex of the SHA-256 digest, two digits per byte and 64 characters in
     * all; %02x prints a negative byte as its unsigned value, so -1 becomes ff.
     */
    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
