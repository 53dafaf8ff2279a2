package com.solreno.wdt.shareextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import app.share.ShareExtensionPackage;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.solreno.wdt.JsSide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import host.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** RNShareExtension reads what another app shares with the share activity, as the JS side calls it. */
@RunWith(host.AppTestRunner.class)
public class RNShareExtensionModuleTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ReactApplicationContext context;
    private RNShareExtensionModule module;

    @Before
    public void setUp() {
        MediaStoreStandIn.install();
        context = JsSide.context();
        module = JsSide.module(new ShareExtensionPackage(), context, "RNShareExtension");
    }

    private RNShareExtensionActivity open(Intent intent) {
        RNShareExtensionActivity activity = Robolectric.buildActivity(RNShareExtensionActivity.class, intent).get();
        // Resuming the context makes this the current activity, whose intent the module reads.
        context.onHostResume(activity);
        return activity;
    }

    private ReadableArray data() throws Exception {
        // data answers through a promise; value() gives what it resolved with.
        JsSide.Result result = new JsSide.Result();
        module.data(result.promise);
        return result.value();
    }

    private Uri photo(String name) throws Exception {
        ContentValues values = new ContentValues();
        // The DATA column points at a real temp file, and insert returns the content URI used as
        // the shared stream.
        values.put(MediaStore.MediaColumns.DATA, temp.newFile(name).getPath());
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void dataListsEachImageSentTogether() throws Exception {
        Uri first = photo("a.jpg");
        Uri second = photo("b.jpg");
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(first, second)));
        open(intent);

        ReadableArray items = data();
        assertEquals(2, items.size());
        for (int i = 0; i < 2; i++) {
            ReadableMap item = items.getMap(i);
            Uri uri = i == 0 ? first : second;
            // For an image from the media store, id is the URI's last path segment, path and
            // source are both the full URI, and progress starts at 0.
            assertEquals(uri.getLastPathSegment(), item.getString("id"));
            assertEquals(uri.toString(), item.getString("path"));
            assertEquals(uri.toString(), item.getString("source"));
            assertEquals(0.0, item.getDouble("progress"), 0);
        }
    }

    @Test
    public void dataNamesAFileOpenedWithTheApp() throws Exception {
        File doc = temp.newFile("minutes.v2.pdf");
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(doc)));

        ReadableArray items = data();
        assertEquals(1, items.size());
        assertEquals("minutes.v2.pdf", items.getMap(0).getString("fileName"));
        // The id comes from the file name with its dots turned into hyphens: "minutes.v2.pdf"
        // becomes "minutes-v2-pdf".
        assertEquals("minutes-v2-pdf", items.getMap(0).getString("id"));
        assertEquals(Uri.fromFile(doc).toString(), items.getMap(0).getString("path"));
    }

    @Test
    public void closeFinishesTheShareActivity() {
        RNShareExtensionActivity activity = open(new Intent(Intent.ACTION_SEND));
        module.close();
        // close() finishes the activity that was resumed through open().
        assertTrue(activity.isFinishing());
    }
}
