/*
 * Shared setup for engine W's end-to-end tests. Before and after each test, newProcess makes the
 * upload singletons rebuild lazily and clears static token and log state, so nothing carries over
 * from an earlier test. Setup then prepares the media provider, takes a WorkManager TestDriver
 * from Phone and creates the React context. Helpers write what sign-in stores, create camera
 * photos through MediaStore, and wait on conditions by running due work and the main looper.
 */
package app.upload;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.TestDriver;

import analytics.Analytics;
import app.auth.TokenStore;
import app.autobackup.LazyValue;
import app.upload.alarm.UploadAlarmScheduler;
import com.selrovik.keystone.android.upload.model.AutoSettingsStore;
import com.solreno.wdt.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import host.AppTestRunner;
import host.DeviceServer;
import host.Phone;
import host.MediaStoreStandIn;
import host.ReactBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import kotlin.jvm.functions.Function1;
import storage.UploadLogStore;
import upload2.UploadRouteManager;

/**
 * Base of engine W's tests: each starts as a new process (engine W's singletons reset), with the
 * media provider, WorkManager run by its test driver through the app's worker factory, and the
 * React context whose events JavaScript would get.
 */
@RunWith(AppTestRunner.class)
public abstract class EngineW {

    protected MainApplication app;
    protected TestDriver driver;

    @Before
    public void newApp() throws Exception {
        newProcess();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        MediaStoreStandIn.install();
        driver = Phone.workManager(app);
        ReactBridge.context();
    }

    @After
    public void endApp() throws Exception {
        // Resetting again afterwards keeps instances built during this test out of the next one.
        newProcess();
    }

    /** The file once it has landed whole on the device, running the app's work until then. */
    protected DeviceServer.Entry landed(DeviceServer device, String name) throws Exception {
        return await(() -> {
            DeviceServer.Entry e = device.file(name);
            // Returns null rather than the entry until the device holds the whole file, which
            // keeps await looping.
            return e != null && e.complete ? e : null;
        });
    }

    /** Runs WorkManager's due work and the main looper until the condition holds. */
    protected <T> T await(Callable<T> condition) throws Exception {
        return await(app, driver, condition);
    }

    /** Engine W keeps its queues, routes and tokens in process-wide singletons: a test is a new process. */
    public static void newProcess() throws Exception {
        // Each owner's Companion is a LazyValue. Clearing its value and swapping in a creator that
        // calls the private constructor makes the next getInstance call build a new instance with
        // the caller's context.
        for (Class<?> owner : Arrays.asList(AutoBackupUploadManager.class, ManualUploadManager.class,
                UploadRouteManager.class, UploadLogStore.class, UploadAlarmScheduler.class)) {
            Constructor<?> create = owner.getDeclaredConstructor(Context.class);
            create.setAccessible(true);
            Object holder = owner.getField("Companion").get(null);
            // LazyValue.class is used rather than the holder's own class because getDeclaredField
            // only sees fields declared on that exact class.
            field(LazyValue.class, "value").set(holder, null);
            field(LazyValue.class, "creator").set(holder, (Function1<Object, Object>) context -> {
                try {
                    return create.newInstance(context);
                } catch (ReflectiveOperationException e) {
                    // Function1 cannot throw checked exceptions, so reflection failures are
                    // rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            });
        }
        // These are static fields, hence the null target. They sit outside the lazy holders, so
        // they are reset here one by one.
        field(TokenStore.class, "prefs").set(null, null);
        field(Analytics.class, "cloudLogUrl").set(null, "");
        TokenStore.setCachedToken("");
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** What sign-in stores (WDTransferManager.login and setAutoBackupDeviceId), with auto backup on. */
    public static void signedIn(Context context, DeviceServer device) {
        device.trust();
        // Settings are written through AutoSettingsStore with the server's own URLs and ids, so
        // the engine's device, auth and config requests go to DeviceServer.
        AutoSettingsStore s = AutoSettingsStore.INSTANCE;
        s.setAuthDomain(device.auth0Domain(), context);
        s.setClientId(device.clientId, context);
        s.setUserId("user-1", context);
        s.setDeviceServiceUrl(device.url(), context);
        s.setDeviceNetworkUrl(device.url(), context);
        s.setConfigServiceUrl(device.configServiceUrl(), context);
        s.setDeviceHashSupported(true, context);
        s.setAutobackupDeviceId(device.deviceId, context);
        s.setAutobackupRootFolderId("root", context);
        s.setManualUploadDeviceId(device.deviceId, context);
        s.setEnableBackupProgress(true, context);
        s.setEnableBackup(true, context);
        TokenStore.INSTANCE.setRefreshToken(device.refreshToken, context);
    }

    /** Takes a photo as a camera app does: a MediaStore row in DCIM/Camera, then its bytes; its file. */
    public static File cameraPhoto(Context context, String name, int size) throws Exception {
        Phone.sharedStorage(context);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
        Uri row = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File photo;
        // The provider chose the file's path on insert, and DATA reads it back so the bytes can be
        // written there.
        try (Cursor c = context.getContentResolver().query(row, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            photo = new File(c.getString(0));
        }
        photo.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i depends on i and on the name's hashCode, so one name and size always give the
            // same bytes, and photos with different names usually differ.
            bytes[i] = (byte) (i * 31 + i / 7 + name.hashCode());
        }
        try (OutputStream out = new FileOutputStream(photo)) {
            out.write(bytes);
        }
        ContentValues sized = new ContentValues();
        sized.put(MediaStore.MediaColumns.SIZE, size);
        // SIZE is set only after the bytes exist, because the row was inserted before the file was
        // written.
        context.getContentResolver().update(row, sized, null, null);
        return photo;
    }

    /** The photo's MediaStore URI, as the app's JavaScript side passes files. */
    public static String contentUri(Context context, File photo) {
        // Finds the row by its DATA path, so the photo must have been created through MediaStore,
        // as cameraPhoto does.
        try (Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                new String[] {photo.getPath()}, null)) {
            c.moveToFirst();
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + c.getLong(0);
        }
    }

    /**
     * Runs WorkManager's due work (its constraints and delays met, as on a phone on Wi-Fi) and the
     * main looper until the condition holds; 20 s at most.
     */
    public static <T> T await(Context context, TestDriver driver, Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        T value;
        // A condition may return an object or a Boolean. Null and Boolean.FALSE both mean not yet,
        // and any other value ends the wait and is returned.
        while ((value = condition.call()) == null || Boolean.FALSE.equals(value)) {
            // The deadline is checked only after a failed check, so a condition that holds on a
            // late pass still returns.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Every ENQUEUED request is released on each pass, including ones enqueued during the
            // previous pass, so chained work runs over several loops.
            for (WorkInfo work : WorkManager.getInstance(context)
                    .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
                driver.setAllConstraintsMet(work.getId());
                driver.setInitialDelayMet(work.getId());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return value;
    }
}
