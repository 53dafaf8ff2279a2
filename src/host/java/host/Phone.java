/*
 * Static helpers that a test or the start command calls after the app exists, to put the
 * Robolectric device into a phone-like state. sharedStorage derives the storage root from the
 * app's external files directory and registers it as mounted, and onWifi sets both connectivity
 * APIs to Wi-Fi. workManager replaces WorkManager with a test instance, and runDueWork later uses
 * its TestDriver to release enqueued work. media and write create files whose content decoders of
 * that type accept. write picks by extension between a drawn bitmap, the wav generator and
 * patterned bytes.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Host part: the phone around the app, for the start command and the tests: its shared storage,
 * its Wi-Fi, WorkManager run by its test driver through the app's worker factory, and media files
 * as a camera or a download leaves them (real bytes of their type, with their MediaStore rows).
 */
public final class Phone {

    private Phone() {
    }

    /** One shared storage volume, mounted, with the app's external files below it, as on a phone; its root. */
    public static File sharedStorage(Context context) {
        // Takes the first external files directory and cuts it just before /Android/data/; a path
        // like /x/0/Android/data/pkg/files gives /x/0. A path without that segment makes indexOf
        // return -1, and substring then throws StringIndexOutOfBoundsException.
        String files = context.getExternalFilesDirs("")[0].getAbsolutePath();
        File root = new File(files.substring(0, files.indexOf("/Android/data/")));
        // Environment.getExternalStorageDirectory then names the same root that the app's own
        // external files sit under, so both live in one tree.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(root.getPath()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return root;
    }

    /** The phone is on Wi-Fi, as both the old and the new network APIs tell it. */
    public static void onWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Legacy NetworkInfo view: the active network is connected, of type Wi-Fi, with subtype 0,
        // and available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Newer API: capabilities carrying only the Wi-Fi transport, attached to whatever
        // getActiveNetwork returns, so checks made through NetworkCapabilities agree with the
        // NetworkInfo above.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    /** WorkManager with the app's own configuration's worker factory, its work run by the test driver. */
    public static TestDriver workManager(Application app) {
        // The Application must implement Configuration.Provider or this cast throws
        // ClassCastException; only the worker factory is taken from its configuration.
        Configuration own = ((Configuration.Provider) app).getWorkManagerConfiguration();
        // A SynchronousExecutor runs each submitted task at once on the calling thread;
        // getTestDriver below is valid only after this initialization.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder()
                .setWorkerFactory(own.getWorkerFactory()).setExecutor(new SynchronousExecutor()).build());
        return WorkManagerTestInitHelper.getTestDriver(app);
    }

    /** Runs the enqueued work whose constraints and delays a phone on Wi-Fi would meet by now. */
    public static void runDueWork(Context context, TestDriver driver) throws Exception {
        // Only ENQUEUED work is considered, and get() blocks until the query's future is done.
        // Marking both the constraints and the initial delay as met lets the driver start each
        // item.
        for (WorkInfo work : WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            driver.setAllConstraintsMet(work.getId());
            driver.setInitialDelayMet(work.getId());
        }
    }

    /** A media file at this path, written with bytes of its type, then its MediaStore row, as the media scanner adds it. */
    public static File media(Context context, File file) throws IOException {
        // The bytes are written first so that the MediaStore row refers to an existing file. The
        // row is inserted into the external volume's Files table with only the path in the DATA
        // column.
        write(file);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        context.getContentResolver().insert(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), values);
        return file;
    }

    /** Writes the file with bytes of its type: a drawn JPEG or PNG, a WAV tone, or plain bytes. */
    public static File write(File file) throws IOException {
        // Parent directories are created first; if that fails, opening the file below throws.
        file.getParentFile().mkdirs();
        // The type is chosen from the lower-cased name, so IMG.JPG and a.jpeg both take the image
        // branch.
        String name = file.getName().toLowerCase();
        if (name.matches(".*\\.(jpe?g|png)")) {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // The red channel varies with the name, giving different files different colors and
            // bytes. floorMod keeps the offset in 0..199 even for a negative hashCode, so red is
            // 40..239; a hash of -5 gives 195 and red 235.
            bitmap.eraseColor(Color.rgb(40 + Math.floorMod(name.hashCode(), 200), 120, 200));
            try (OutputStream out = new FileOutputStream(file)) {
                // A .png name is written as PNG; .jpg and .jpeg are written as JPEG at quality 90.
                // The stream is closed by try-with-resources.
                bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
        } else if (name.endsWith(".wav")) {
            wav(file, 5);
        } else {
            // Fills 2000 bytes seeded by the name's hash: byte i is the low 8 bits of i*31 +
            // hashCode. A hash of 0, for instance, gives 0, 31, 62, 93 and so on, so differently
            // named files differ.
            byte[] bytes = new byte[2000];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31 + name.hashCode());
            Files.write(file.toPath(), bytes);
        }
        return file;
    }

    /** A mono 16-bit PCM WAV file of the given seconds: one second of a 440 Hz tone, then silence. */
    public static File wav(File file, int seconds) throws IOException {
        // 8000 samples per second in one channel at 2 bytes each, so 5 seconds hold 80000 data
        // bytes.
        int rate = 8000;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // WAV is little-endian while DataOutputStream writes big-endian, hence every
            // reverseBytes. The RIFF size counts everything after this field: the 36 header bytes
            // that follow plus the data.
            out.writeInt(Integer.reverseBytes(36 + rate * seconds * 2));
            out.writeBytes("WAVEfmt ");
            // 16-byte fmt chunk: format 1 (PCM), 1 channel, the sample rate, a byte rate of
            // rate*2, a block align of 2 and 16 bits per sample.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            // The data size covers all the seconds, though only one second of samples is written
            // below; the rest comes from the length set afterwards.
            out.writeInt(Integer.reverseBytes(rate * seconds * 2));
            // One second of a 440 Hz sine at amplitude 8000 out of the 16-bit range; sample 0 is
            // 0, and the wave repeats about every 18.2 samples (8000/440).
            for (int i = 0; i < rate; i++) {
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate))));
            }
        }
        // The silence: a sparse file's zeros.
        try (RandomAccessFile silence = new RandomAccessFile(file, "rw")) {
            // Extending the file to 44 header bytes plus rate*2*seconds (80044 bytes for 5
            // seconds) supplies the remaining seconds as zero bytes, which is silence in 16-bit
            // PCM. A seconds value of 0 instead truncates the file to the header alone.
            silence.setLength(44L + rate * 2L * seconds);
        }
        return file;
    }
}
