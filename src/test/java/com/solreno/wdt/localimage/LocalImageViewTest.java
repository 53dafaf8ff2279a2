/*
 * Mounts LocalImageView through the shared ImageViews helper with a source map of path, width and
 * height, then waits for Glide's asynchronous load to either set a drawable or report an error
 * event. Glide is torn down after every test so each starts with fresh Glide state.
 */
package com.solreno.wdt.localimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.solreno.wdt.webimage.ImageViews;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import host.AppTestRunner;

/**
 * LocalImageView shows a file of the phone through Glide and reports a file it cannot load.
 */
@RunWith(AppTestRunner.class)
public class LocalImageViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Mounts the views and keeps their events, each as view id, event name and payload.
     */
    private final ImageViews host = new ImageViews();

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /**
     * Mounts a view whose source points at the file as a plain path, asking for 40 by 40.
     */
    private ImageView show(File file) {
        return host.show(new LocalImageViewPackage(),
                JavaOnlyMap.of("source", JavaOnlyMap.of("uri", file.getPath(), "width", 40, "height", 40)));
    }

    @Test
    public void showsALocalImage() throws Exception {
        File photo = folder.newFile("photo.png");
        Files.write(photo.toPath(), ImageViews.png());

        ImageView view = show(photo);

        ImageViews.waitFor(() -> view.getDrawable() != null);
    }

    @Test
    public void aViewGivenNoSourceShowsNothing() {
        ImageView view = host.show(new LocalImageViewPackage(), new JavaOnlyMap());

        // Checked straight away, with no wait: without a source the view has no drawable.
        assertNull(view.getDrawable());
    }

    @Test
    public void reportsOnLocalImageErrorForAMissingFile() throws Exception {
        ImageView view = show(new File(folder.getRoot(), "missing.png"));

        ImageViews.waitFor(() -> !host.events.isEmpty());
        Object[] event = host.events.get(0);
        assertEquals(view.getId(), event[0]);
        assertEquals("onLocalImageError", event[1]);
        // A missing file reports status code 0 in the error map.
        assertEquals(0, ((ReadableMap) event[2]).getMap("error").getInt("statusCode"));
    }
}
