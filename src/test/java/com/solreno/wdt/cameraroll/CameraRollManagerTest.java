/*
 * Calls the CameraRoll native module the way JavaScript would, through a promise whose settled
 * value each test reads, over real files on the emulated shared storage and their MediaStore rows.
 * setUp installs the MediaStore support, fetches the module from its package, finds the shared
 * storage root and lays down five media files and one text file with distinct modification times.
 * Those times fix every ordering the tests expect: c.mp4 3000, notes.txt 2500, b.jpg 2000, s.png
 * 1500, a.jpg 1000 and clip.mp4 500 seconds. Some tests add their own files, cache entries, codecs
 * or activities on top.
 */
package com.solreno.wdt.cameraroll;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.solreno.wdt.JsSide;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** CameraRoll, as the JS side calls it, over MediaStore rows and files that the test makes. */
@RunWith(host.AppTestRunner.class)
public class CameraRollManagerTest {

    /**
     * Source files for saving live here, outside shared storage, and are removed after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ReactApplicationContext context;
    private CameraRollManager cameraRoll;
    /**
     * Root of shared storage, the parent of every album folder the tests create.
     */
    private File storage;

    @Before
    public void setUp() throws Exception {
        // Installed before any row is inserted, so both the test's inserts and the module's
        // queries go through it.
        MediaStoreStandIn.install();
        context = JsSide.context();
        cameraRoll = JsSide.module(new CameraRollPackage(), context, "CameraRoll");
        String files = context.getExternalFilesDirs("")[0].getPath();
        // Cuts the app's external files path at its Android/data segment; for a path like
        // root/Android/data/pkg/files this leaves root.
        storage = new File(files.substring(0, files.indexOf("/Android/data/")));
        media("DCIM/Camera/a.jpg", 1000);
        media("DCIM/Camera/b.jpg", 2000);
        media("DCIM/Camera/c.mp4", 3000);
        media("Pictures/Screens/s.png", 1500);
        media("Movies/clip.mp4", 500);
        // A text file with a MediaStore row, which the album and photo listings must both leave
        // out.
        media("Documents/notes.txt", 2500);
    }

    /** A file on shared storage, modified at {@code seconds}, with its MediaStore row. */
    private File media(String path, long seconds) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), path.getBytes());
        // File times are in milliseconds, so 2000 seconds becomes 2000000, the creationDate later
        // asserted for b.jpg.
        file.setLastModified(seconds * 1000);
        ContentValues values = new ContentValues();
        // Only the path is given; bucketOf relies on the display name and bucket id being filled
        // in for the row from it.
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        return file;
    }

    private static JavaOnlyMap params(Object... keysAndValues) {
        return JavaOnlyMap.of(keysAndValues);
    }

    /**
     * Names of the returned assets in order, so a test checks both which assets came back and how
     * they are sorted.
     */
    private static List<String> fileNames(ReadableArray assets) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < assets.size(); i++) names.add(assets.getMap(i).getString("fileName"));
        return names;
    }

    /**
     * Runs getPhotos and returns the map its promise resolved with.
     */
    private ReadableMap photos(ReadableMap params) throws Exception {
        JsSide.Result result = new JsSide.Result();
        cameraRoll.getPhotos(params, result.promise);
        return result.value();
    }

    /**
     * Looks up the bucket id MediaStore gives the folder of a file, found by display name; the
     * first match is taken, so names must be unique across folders.
     */
    private String bucketOf(String name) {
        try (Cursor c = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] {MediaStore.MediaColumns.BUCKET_ID}, MediaStore.MediaColumns.DISPLAY_NAME + " = ?",
                new String[] {name}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void getAlbumsGroupsMediaByFolderWithAnAllFilesAlbum() throws Exception {
        JsSide.Result result = new JsSide.Result();
        cameraRoll.getAlbums(params(), result.promise);
        ReadableArray albums = result.<ReadableMap>value().getArray("albums");

        Map<String, ReadableMap> byTitle = new HashMap<>();
        for (int i = 0; i < albums.size(); i++) byTitle.put(albums.getMap(i).getString("title"), albums.getMap(i));
        // Four albums: the all-files one, Camera, Screens and Movies; Documents holds no media and
        // gets none.
        assertEquals(4, byTitle.size());
        // The all-files album counts every photo and video (not the text file); its preview is the newest photo.
        ReadableMap all = byTitle.get("");
        assertEquals("", all.getString("id"));
        assertEquals(5, all.getInt("assetCount"));
        // b.jpg at 2000 wins over c.mp4 at 3000 because a photo is preferred over a newer video.
        assertEquals("b.jpg", all.getArray("previewAssets").getMap(0).getString("fileName"));
        ReadableMap camera = byTitle.get("Camera");
        // An album's id is the bucket id of its folder, here the one holding a.jpg, b.jpg and
        // c.mp4.
        assertEquals(bucketOf("a.jpg"), camera.getString("id"));
        assertEquals(3, camera.getInt("assetCount"));
        ReadableMap preview = camera.getArray("previewAssets").getMap(0);
        assertEquals("b.jpg", preview.getString("fileName"));
        assertEquals("photo", preview.getString("mediaType"));
        // 2000 seconds as milliseconds, carried as a double.
        assertEquals(2000_000.0, preview.getDouble("creationDate"), 0);
        assertEquals(1, byTitle.get("Screens").getInt("assetCount"));
        // An album of videos only shows its newest video.
        ReadableMap movies = byTitle.get("Movies").getArray("previewAssets").getMap(0);
        assertEquals("clip.mp4", movies.getString("fileName"));
        assertEquals("video", movies.getString("mediaType"));
        // Video assets get a video content URI rather than an images one.
        assertTrue(movies.getString("uri").startsWith("content://media/external/video/media/"));
    }

    @Test
    public void getPhotosPagesNewestFirstFromTheLastDateOfThePreviousPage() throws Exception {
        // Sorted newest first: c.mp4 3000, b.jpg 2000, s.png 1500, a.jpg 1000, clip.mp4 500, with
        // notes.txt not listed.
        ReadableMap page = photos(params("first", 2));
        assertEquals(List.of("c.mp4", "b.jpg"), fileNames(page.getArray("assets")));
        assertTrue(page.getMap("page_info").getBoolean("has_next_page"));
        // The cursor is the last asset's time in seconds, as a string.
        assertEquals("2000", page.getMap("page_info").getString("end_cursor"));

        // The next page starts at that date, so the last asset is returned again.
        page = photos(params("first", 2, "after", "2000"));
        assertEquals(List.of("b.jpg", "s.png"), fileNames(page.getArray("assets")));
        assertEquals("1500", page.getMap("page_info").getString("end_cursor"));

        // Only three assets remain from 1500 down, fewer than the five asked, so this is the last
        // page and it carries no cursor.
        page = photos(params("first", 5, "after", "1500"));
        assertEquals(List.of("s.png", "a.jpg", "clip.mp4"), fileNames(page.getArray("assets")));
        assertFalse(page.getMap("page_info").getBoolean("has_next_page"));
        assertFalse(page.getMap("page_info").hasKey("end_cursor"));
    }

    @Test
    public void getPhotosKeepsToTheAlbumAndMimeTypesAsked() throws Exception {
        // Filtering by the Camera bucket and JPEG leaves b.jpg and a.jpg, dropping c.mp4.
        ReadableMap page = photos(params("first", 10, "albumId", bucketOf("a.jpg"),
                "mimeTypes", JavaOnlyArray.of("image/jpeg")));
        ReadableArray assets = page.getArray("assets");
        assertEquals(List.of("b.jpg", "a.jpg"), fileNames(assets));
        assertEquals("photo", assets.getMap(0).getString("mediaType"));
        // Photos are addressed through the images content URI.
        assertTrue(assets.getMap(0).getString("uri").startsWith("content://media/external/images/media/"));

        // Without an album the mime types alone pick from every folder, still newest first: 3000,
        // 1500, 500.
        page = photos(params("first", 10, "mimeTypes", JavaOnlyArray.of("video/mp4", "image/png")));
        assertEquals(List.of("c.mp4", "s.png", "clip.mp4"), fileNames(page.getArray("assets")));
    }

    @Test
    public void getPhotosOfAnUnknownAlbumIsAnEmptyLastPage() throws Exception {
        // An album id matching no bucket gives no rows rather than a rejection.
        ReadableMap page = photos(params("first", 10, "albumId", "no-such-album"));
        assertEquals(0, page.getArray("assets").size());
        assertFalse(page.getMap("page_info").getBoolean("has_next_page"));
    }

    @Test
    public void saveToCameraRollCopiesAPhotoIntoPictures() throws Exception {
        File photo = temp.newFile("holiday.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3, 4});
        JsSide.Result result = new JsSide.Result();
        // Resolves with the path of the copy, which keeps the source file's name.
        cameraRoll.saveToCameraRoll(Uri.fromFile(photo).toString(), "photo", result.promise);

        File saved = new File(result.<String>value());
        // Photos land directly in Pictures under the shared storage root.
        assertEquals(new File(storage, "Pictures/holiday.jpg"), saved);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(saved.toPath()));
        // The copy is registered under images with the JPEG mime type and IS_PENDING cleared, so
        // it is not hidden as pending.
        try (Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING},
                MediaStore.MediaColumns.DATA + " = ?", new String[] {saved.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("image/jpeg", c.getString(0));
            assertEquals(0, c.getInt(1));
        }
    }

    @Test
    public void scanFileAddsTheFileToMediaStore() throws Exception {
        File doc = new File(storage, "Download/report.pdf");
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), new byte[] {7});
        JsSide.Result result = new JsSide.Result();
        // Given one path with its mime type, the promise resolves with the content URI of the
        // scanned file as a string.
        cameraRoll.scanFile(JavaOnlyArray.of(params("path", doc.getPath(), "mime", "application/pdf")), result.promise);

        Uri uri = Uri.parse(result.value());
        // The row at that URI must point back at the scanned path.
        try (Cursor c = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(doc.getPath(), c.getString(0));
        }
    }

    @Test
    public void canEncodeHeicOnlyWithAnHevcEncoder() throws Exception {
        JsSide.Result before = new JsSide.Result();
        cameraRoll.canEncodeHeic(before.promise);
        // No codecs are registered yet, so there is no HEVC encoder to find.
        assertEquals(false, before.value());

        ShadowMediaCodecList.reset(); // the platform's codec list is read once per process
        // An HEVC encoder at 1920 by 1080 with the flexible YUV 420 color format is enough for the
        // module to answer true.
        MediaFormat hevc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.hevc.encoder")
                .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(hevc).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        JsSide.Result after = new JsSide.Result();
        cameraRoll.canEncodeHeic(after.promise);
        assertEquals(true, after.value());
    }

    @Test
    public void openURLOpensTheStorePageWhenNoAppOpensTheFile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives the module a current activity to start from; the started intent is then read from
        // this activity's shadow.
        context.onHostResume(activity);
        // startActivity now fails for intents no installed activity can handle, as on a device, so
        // opening the file itself cannot succeed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only the store app is installed.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataAuthority("play.google.com", null);
        // Only https view intents for the store's host resolve to this activity.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(store, filter);
        // A real file in the app cache, which no registered activity can view.
        File sheet = new File(context.getCacheDir(), "budget.xlsx");
        Files.write(sheet.toPath(), new byte[] {1});

        JsSide.Result result = new JsSide.Result();
        // The first argument names the app whose store page is opened as the fallback, as the
        // asserted data string shows; the promise resolves with null.
        cameraRoll.openURL("excel", sheet.getPath(), result.promise);
        assertNull(result.value());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.microsoft.office.excel", started.getDataString());
    }

    @Test
    public void clearDiskCachesEmptiesTheImagePipelinesDiskCache() throws Exception {
        // Fresco is brought up through its module before the pipeline factory is used.
        host.ReactBridge.module("FrescoModule");
        SimpleCacheKey key = new SimpleCacheKey("https://device/thumb/1");
        // One byte under a known key, confirmed present so the clear has something to remove.
        ImagePipelineFactory.getInstance().getMainFileCache().insert(key, out -> out.write(new byte[] {9}));
        assertTrue(ImagePipelineFactory.getInstance().getMainFileCache().hasKey(key));

        cameraRoll.clearDiskCaches();
        // The clear is not waited for, so the cache is polled every 10 ms for up to ten seconds
        // before the test fails.
        long end = System.currentTimeMillis() + 10_000;
        while (ImagePipelineFactory.getInstance().getMainFileCache().hasKey(key)) {
            assertTrue("disk cache not cleared", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
