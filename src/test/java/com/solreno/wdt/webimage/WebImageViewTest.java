package com.solreno.wdt.webimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.facebook.react.bridge.JavaOnlyMap;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import host.AppTestRunner;

/**
 * WebImageView loads a network image through Glide with the app's headers and ETag cache; the
 * WebImageView module clears the caches and keeps the ETags over a pause.
 */
@RunWith(AppTestRunner.class)
public class WebImageViewTest {
    private final MockWebServer server = new MockWebServer();
    private ImageViews host;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; url is built from it after the server starts.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        url = server.url("/photo.png").toString();
        host = new ImageViews();
        // The ETag cache is static, so it is emptied for each test.
        ImageEtagCache.clear();
    }

    @After
    public void tearDown() throws Exception {
        Glide.tearDown();
        server.shutdown();
    }

    private MockResponse image(String etag) throws Exception {
        return new MockResponse().setHeader("ETag", etag).setBody(new Buffer().write(ImageViews.png()));
    }

    private ImageView show(String token) {
        JavaOnlyMap source = JavaOnlyMap.of("uri", url);
        // Without a token the source has no authToken key at all.
        if (token != null) source.putString("authToken", token);
        return host.show(new WebImagePackage(), JavaOnlyMap.of("source", source));
    }

    private RecordedRequest request() throws InterruptedException {
        // Waits up to 5 seconds; takeRequest gives null if nothing arrived, which the assertion
        // turns into a failure.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        return request;
    }

    @Test
    public void loadsWithTheAppHeadersAndRevalidatesWithTheStoredEtag() throws Exception {
        server.enqueue(image("\"v1\""));
        ImageView first = show("token-1");
        ImageViews.waitFor(() -> first.getDrawable() != null);

        RecordedRequest request = request();
        assertEquals("Bearer token-1", request.getHeader("Authorization"));
        // The correlation id must look like ma_..._cn: followed by 36 hex digits and hyphens, the
        // length of a UUID string.
        assertTrue(request.getHeader("X-Correlation-ID"), request.getHeader("X-Correlation-ID").matches("ma_.*_cn:[-0-9a-f]{36}"));
        assertNull(request.getHeader("If-None-Match"));
        assertEquals("\"v1\"", ImageEtagCache.getEtag(url));

        // Out of Glide's caches, the image is asked for with its ETag; the 304 brings it once more
        // without it.
        Glide.with(first).clear(first);
        Glide.get(host.context).clearMemory();
        // Glide's clearDiskCache may not run on the main thread, so it runs on its own thread, and
        // join waits for it to end.
        Thread clear = new Thread(() -> Glide.get(host.context).clearDiskCache());
        clear.start();
        clear.join();
        server.enqueue(new MockResponse().setResponseCode(304).setHeader("ETag", "\"v1\""));
        server.enqueue(image("\"v2\""));
        ImageView second = show("token-1");
        ImageViews.waitFor(() -> second.getDrawable() != null);

        assertEquals("\"v1\"", request().getHeader("If-None-Match"));
        // The retry without If-None-Match gets the v2 body, whose ETag replaces v1.
        assertNull(request().getHeader("If-None-Match"));
        assertEquals("\"v2\"", ImageEtagCache.getEtag(url));
    }

    @Test
    public void withoutTokenSendsNoAuthorizationAndAFailedResponseStoresNoEtag() throws Exception {
        // A 404 that still carries an ETag shows that the ETag is stored only for a successful
        // response.
        server.enqueue(image("\"v1\"").setResponseCode(404));
        ImageView view = show(null);

        assertNull(request().getHeader("Authorization"));
        // Glide keeps the view's request in this tag; waiting until it stops running means the
        // failure has been handled.
        Request load = (Request) view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        ImageViews.waitFor(() -> !load.isRunning());
        assertNull(view.getDrawable());
        assertNull(ImageEtagCache.getEtag(url));
    }

    @Test
    public void clearDiskCacheEmptiesGlidesDiskCacheAndTheEtags() throws Exception {
        server.enqueue(image("\"v1\""));
        ImageView view = show("token-1");
        ImageViews.waitFor(() -> view.getDrawable() != null);
        // The disk cache directory keeps a journal file, so more than one entry means an image was
        // written, and one or fewer after the clear means it is empty again.
        File diskCache = new File(host.context.getCacheDir(), "image_manager_disk_cache");
        ImageViews.waitFor(() -> diskCache.list() != null && diskCache.list().length > 1);

        WebImageViewModule module = (WebImageViewModule) new WebImagePackage().createNativeModules(host.context).get(0);
        module.clearDiskCache();

        ImageViews.waitFor(() -> ImageEtagCache.getEtag(url) == null && diskCache.list().length <= 1);
    }

    @Test
    public void etagsAreSavedOnPauseAndLoadedOnResume() {
        // The module is created first so that pause and resume on this context save and load the
        // ETags.
        new WebImagePackage().createNativeModules(host.context);
        ImageEtagCache.put(url, "\"v1\"");

        // Pause saves the ETag, clear empties only the memory copy, and resume must bring it back
        // from storage.
        host.context.onHostPause();
        ImageEtagCache.clear();
        host.context.onHostResume(host.activity);

        assertEquals("\"v1\"", ImageEtagCache.getEtag(url));
    }

    @Test
    public void loadingKeepsOnlyTheEtagsOfTheLastThirtyDays() {
        // Times are in seconds. The stored JSON maps each URL to its ETag ("first") and the time
        // it was saved ("second"). An entry 31 days old (31 × 86400 s) is dropped on load, while
        // one 29 days old is kept.
        long now = System.currentTimeMillis() / 1000;
        PreferenceManager.getDefaultSharedPreferences(host.context).edit().putString("IMAGE_ETAG_PREFERENCE_KEY",
                "{\"old\":{\"first\":\"a\",\"second\":" + (now - 31 * 86400) + "},"
                        + "\"new\":{\"first\":\"b\",\"second\":" + (now - 29 * 86400) + "}}").commit();

        ImageEtagCache.load(host.context);

        assertNull(ImageEtagCache.getEtag("old"));
        assertEquals("b", ImageEtagCache.getEtag("new"));
    }
}
