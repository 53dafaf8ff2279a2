/*
 * Checks the PhotoView view the way JavaScript sees it: the view is made by the registered
 * manager, loads files from a local device server after signing in, and reports its events through
 * the React bridge. setUp resets the static React and token state, stores the sign-in settings and
 * builds an activity. The show and loaded helpers then attach a cell and wait for its load events.
 * events() reads the bridge's recorded receiveEvent calls for one view id, and idle and waitFor
 * advance the main looper's clock so that frames, gestures and players move on. The touch helpers
 * send gestures at the middle of the 100 x 100 cell.
 */
package com.solreno.wdt.photoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.selrovik.keystone.android.upload.model.AutoSettingsStore;
import com.solreno.wdt.webimage.ImageViews;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.auth.TokenStore;
import host.AppTestRunner;
import host.DeviceServer;
import host.ReactBridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The PhotoView view, made by the registered PhotoViewPackage's manager as React would make it,
 * on photos and a live photo's video stored on the device stand-in, the app signed in to its
 * sign-in server: its events as JavaScript receives them.
 */
@RunWith(AppTestRunner.class)
public class PhotoViewTest {
    /**
     * Started fresh for each test and closed in tearDown; it serves the added files and the token
     * endpoint, and keeps the request lines that requests() counts.
     */
    private DeviceServer device;
    private ViewManager<View, ?> manager;
    private Activity activity;
    /**
     * show adds 2 before each use, so the first cell gets tag 3, then 5, then 7.
     */
    private int tag = 1;

    @Before
    public void setUp() throws Exception {
        device = DeviceServer.start();
        device.trust();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // A new process: React Native's choreographer and the token store start empty.
        setStatic(ReactChoreographer.class, "sInstance", null);
        setStatic(TokenStore.class, "prefs", null);
        // An empty cached token makes the first load fetch one from POST /oauth/token, which the
        // first test counts as exactly one request.
        TokenStore.setCachedToken("");
        ReactChoreographer.initialize();
        // Frames come at a device's 60 Hz (the photo cell lays its children out on every frame).
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused, frames run only as idle advances the looper clock;
        // idle(20) therefore always covers at least one 16 ms frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // Client id, auth domain and refresh token must be stored before any cell loads, because
        // loads sign in through them; a test that later changes device.refreshToken leaves this
        // stored value stale.
        AutoSettingsStore.INSTANCE.setClientId(device.clientId, app);
        AutoSettingsStore.INSTANCE.setAuthDomain(device.auth0Domain(), app);
        TokenStore.INSTANCE.setRefreshToken(device.refreshToken, app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = photoViewManager();
    }

    @After
    public void tearDown() throws Exception {
        device.close();
    }

    @SuppressWarnings("unchecked")
    private static ViewManager<View, ?> photoViewManager() {
        // Takes the first manager named "PhotoView" from all registered packages; if none matches,
        // setUp fails with an AssertionError.
        for (ReactPackage reactPackage : ReactBridge.packages()) {
            for (ViewManager<?, ?> viewManager : reactPackage.createViewManagers(ReactBridge.context())) {
                if (viewManager.getName().equals("PhotoView")) return (ViewManager<View, ?>) viewManager;
            }
        }
        throw new AssertionError("PhotoView is not registered");
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // The field is looked up on the class and set with a null target because it is static;
        // setAccessible lets private fields be written.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A photo cell at 100 x 100 with these props; React tags of the classic renderer are odd. */
    private SwipeBackPhotoView show(JavaOnlyMap props) {
        int reactTag = tag += 2;
        // The view is attached at 100 x 100 before its props are applied, so loads and layout
        // start on an attached, sized view.
        View view = manager.createView(reactTag, new ThemedReactContext(ReactBridge.context(), activity), null, null, null);
        activity.addContentView(view, new ViewGroup.LayoutParams(100, 100));
        manager.updateProperties(view, new ReactStylesDiffMap(props));
        return (SwipeBackPhotoView) view;
    }

    /** A photo cell's source: the photo (and video) as the device serves them. */
    private JavaOnlyMap source(String photoId, String videoId, String... mimeTypes) {
        // The width and height of 8 match the 8 x 8 PNG that ImageViews.png() writes.
        JavaOnlyMap source = JavaOnlyMap.of("baseImageUri", content(photoId), "baseVideoUri", content(videoId),
                "fileId", photoId, "hash", "", "width", 8, "height", 8);
        source.putArray("mimeTypes", JavaOnlyArray.from(Arrays.asList((Object[]) mimeTypes)));
        return source;
    }

    private JavaOnlyMap photoSource(String photoId) {
        // Only image/png is listed, so the video URI, which points at the photo id, goes unused.
        return source(photoId, photoId, "image/png");
    }

    private String content(String fileId) {
        return device.url() + "/sdk/v3/files/" + fileId + "/content";
    }

    private String photo() throws Exception {
        return device.add("root", "photo.png", ImageViews.png()).id;
    }

    private long requests(String request) {
        // Matches on prefix, so "GET /sdk/v3/files/ID/content" also counts requests carrying any
        // query string, such as ?size=720h&tempSizeMax=500.
        return device.requests().stream().filter(r -> r.startsWith(request)).count();
    }

    /** The events sent to JavaScript for the view (by the next frame), as "name" or "name {data}". */
    private static List<String> events(View view) {
        // Idles first so that events dispatched on the next frame are recorded. A record like
        // receiveEvent [3,"topTap",{"x":0.5,"y":0.5}] becomes "topTap {"x":0.5,"y":0.5}", and data
        // of null gives just "topLoad". Every call goes through the whole record, which is why
        // tests index into the list, as in subList(3, 5).
        idle(20);
        List<String> found = new ArrayList<>();
        Pattern receive = Pattern.compile("RCTEventEmitter\\.receiveEvent \\[" + view.getId() + ",\"(\\w+)\",(.*)\\]");
        for (String event : ReactBridge.events()) {
            Matcher m = receive.matcher(event);
            if (m.matches()) found.add(m.group(2).equals("null") ? m.group(1) : m.group(1) + " " + m.group(2));
        }
        return found;
    }

    /** The scale each topScale event reports. */
    private static List<Double> scales(View view) throws Exception {
        List<Double> scales = new ArrayList<>();
        for (String event : events(view)) {
            // substring(9) drops "topScale " (nine characters) and leaves the JSON data.
            if (event.startsWith("topScale ")) scales.add(new JSONObject(event.substring(9)).getDouble("scale"));
        }
        return scales;
    }

    /** Runs the main looper (and with it the clock the players and gestures go by) until done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Times out after 20 seconds of real time. Each round moves the looper clock 20 ms and
        // sleeps 5 ms so that network and player threads can make progress.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(20);
            Thread.sleep(5);
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ViewGroup live(SwipeBackPhotoView cell) {
        // The cell's first child holds a container whose child 0 is the PhotoView and whose child
        // 1, when present, is the video view.
        return (ViewGroup) ((ViewGroup) cell.getChildAt(0)).getChildAt(0);
    }

    private static float scale(SwipeBackPhotoView cell) {
        return ((PhotoView) live(cell).getChildAt(0)).getAttacher().getScale();
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        // Every event of a gesture shares downTime so that detectors treat them as one gesture;
        // the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        // (50, 50) is the middle of the 100 x 100 cell, which is why topTap reports x and y of
        // 0.5.
        touch(view, down, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, down, MotionEvent.ACTION_UP, 50, 50);
    }

    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, 50, 50);
        // 700 ms of looper time is held before the release, longer than Android's default 500 ms
        // long-press timeout.
        idle(700);
        touch(view, down, MotionEvent.ACTION_UP, 50, 50);
    }

    private static void swipeDown(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, 50, 10);
        // Moves to y = 30, 50 and 70, 16 ms apart, which drags 60 px down from the start at y =
        // 10.
        for (int y = 30; y <= 70; y += 20) {
            idle(16);
            touch(view, down, MotionEvent.ACTION_MOVE, 50, y);
        }
        touch(view, down, MotionEvent.ACTION_UP, 50, 70);
    }

    private void zoom(SwipeBackPhotoView cell, double zoom) {
        manager.updateProperties(cell, new ReactStylesDiffMap(JavaOnlyMap.of("zoom", zoom)));
        idle(20);
    }

    private SwipeBackPhotoView loaded(JavaOnlyMap props) throws InterruptedException {
        SwipeBackPhotoView cell = show(props);
        // topLoadEnd follows both topLoad and topError, so this wait also ends when a load fails.
        waitFor(() -> events(cell).contains("topLoadEnd"));
        return cell;
    }

    @Test
    public void loadsThePhotoFromTheDeviceWithATokenAndSendsItsLoadEvents() throws Exception {
        String id = photo();
        SwipeBackPhotoView cell = loaded(JavaOnlyMap.of("source", photoSource(id)));

        assertEquals(List.of("topLoadStart", "topLoad", "topLoadEnd"), events(cell));
        assertNotNull(((PhotoView) live(cell).getChildAt(0)).getDrawable());
        assertEquals(1, requests("POST /oauth/token"));
        // At the starting scale the photo is asked for at size 720h with tempSizeMax 500.
        assertEquals(1, requests("GET /sdk/v3/files/" + id + "/content?size=720h&tempSizeMax=500"));
    }

    @Test
    public void aTapOnThePhotoSendsTopTapWhereItFellAndALongPressTopLongClick() throws Exception {
        SwipeBackPhotoView cell = loaded(JavaOnlyMap.of("source", photoSource(photo())));

        tap(cell);
        // The 400 ms gap keeps the tap and the long press from being read as a double tap.
        idle(400);
        longPress(cell);

        assertEquals(List.of("topTap {\"x\":0.5,\"y\":0.5}", "topLongClick"), events(cell).subList(3, 5));
    }

    @Test
    public void theZoomPropAndADoubleTapChangeTheScaleAndSendTopScaleAndZoomingInLoadsTheSharperPhoto() throws Exception {
        String id = photo();
        // A zoomTransitionDuration of 0 lets the scale reach its target within the single idle in
        // zoom().
        SwipeBackPhotoView cell = loaded(JavaOnlyMap.of("source", photoSource(id), "zoomTransitionDuration", 0));

        zoom(cell, 2);
        assertEquals(2f, scale(cell), 0.001f);
        // Zooming to 2 leads to a second request for the sharper 1080h size.
        waitFor(() -> requests("GET /sdk/v3/files/" + id + "/content?size=1080h&tempSizeMax=1000") == 1);

        tap(cell);
        // Two taps 60 ms apart make a double tap, which takes the scale from 2 back to 1.
        idle(60);
        tap(cell);
        assertEquals(1f, scale(cell), 0.001f);
        assertEquals(List.of(2.0, 1.0), scales(cell));
    }

    @Test
    public void zoomStaysWithinTheMinimumAndMaximumScale() throws Exception {
        SwipeBackPhotoView cell = loaded(JavaOnlyMap.of("source", photoSource(photo()), "zoomTransitionDuration", 0,
                "minimumZoomScale", 1.0, "maximumZoomScale", 4.0));

        // 10 is clamped to the maximum of 4, and 0.2 to the minimum of 1. The final zoom to 1
        // leaves the scale unchanged and sends no topScale, so only 4.0 and 1.0 are reported.
        zoom(cell, 10);
        assertEquals(4f, scale(cell), 0.001f);
        zoom(cell, 0.2);
        assertEquals(1f, scale(cell), 0.001f);
        zoom(cell, 1);
        assertEquals(List.of(4.0, 1.0), scales(cell));
    }

    @Test
    public void swipingDownSendsTopClose() throws Exception {
        SwipeBackPhotoView cell = loaded(JavaOnlyMap.of("source", photoSource(photo())));

        swipeDown(cell);

        // The event list is the failure message, so a failed run shows what was sent instead.
        assertTrue(events(cell).toString(), events(cell).contains("topClose"));
    }

    @Test
    public void aZoomedPhotoKeepsTheDragForItselfAndDoesNotClose() throws Exception {
        SwipeBackPhotoView cell = loaded(JavaOnlyMap.of("source", photoSource(photo()), "zoomTransitionDuration", 0));
        // At scale 2 the downward drag pans the photo instead of closing the cell.
        zoom(cell, 2);

        swipeDown(cell);

        assertFalse(events(cell).toString(), events(cell).contains("topClose"));
    }

    @Test
    public void aLivePhotoPlaysItsVideoThroughExoPlayerAndALongPressPlaysItAgain() throws Exception {
        byte[] mp4;
        try (InputStream in = getClass().getResourceAsStream("/photoview/live.mp4")) {
            mp4 = in.readAllBytes();
        }
        String video = device.add("root", "live.mp4", mp4).id;
        // Being active with a video/mime type is what makes the cell fetch and play the video.
        SwipeBackPhotoView cell = loaded(JavaOnlyMap.of("source", source(photo(), video, "image/png", "video/mp4"), "active", true));

        ExoPlayer player = player(cell);
        waitFor(() -> player.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(1, requests("GET /sdk/v3/files/" + video + "/content"));
        // Playback ends about 1000 ms in, within 100 ms.
        assertEquals(1000, player.getCurrentPosition(), 100);

        long down = SystemClock.uptimeMillis();
        touch(cell, down, MotionEvent.ACTION_DOWN, 50, 50);
        // Holding for 600 ms triggers the long press that restarts the video; the finger is lifted
        // only once the player is playing.
        idle(600);
        waitFor(player::isPlaying);
        touch(cell, down, MotionEvent.ACTION_UP, 50, 50);
        waitFor(() -> player.getPlaybackState() == Player.STATE_ENDED);
        // The replay adds only topLongClick after the load events: no topTap is sent.
        assertEquals(List.of("topLoadStart", "topLoad", "topLoadEnd", "topLongClick"), events(cell));
    }

    @Test
    public void anInactiveCellLoadsNoVideo() throws Exception {
        // Sixteen zero bytes are enough, because the video is never supposed to be fetched.
        String video = device.add("root", "live.mp4", new byte[16]).id;
        SwipeBackPhotoView cell = loaded(JavaOnlyMap.of("source", source(photo(), video, "image/png", "video/mp4"), "active", false));

        idle(500);
        // The container still holds both the photo and the video view, yet no request went out for
        // the video.
        assertEquals(2, live(cell).getChildCount());
        // The prefix has no /content, so any request for the video file would count.
        assertEquals(0, requests("GET /sdk/v3/files/" + video));
    }

    private static ExoPlayer player(SwipeBackPhotoView cell) throws Exception {
        // The player lives in a private field of ZoomableVideoView, read here by reflection from
        // container child 1.
        Field player = ZoomableVideoView.class.getDeclaredField("player");
        player.setAccessible(true);
        return (ExoPlayer) player.get(live(cell).getChildAt(1));
    }

    @Test
    public void aPhotoMissingOnTheDeviceSendsTopErrorWithItsStatus() throws Exception {
        SwipeBackPhotoView cell = loaded(JavaOnlyMap.of("source", photoSource("no-such-file")));

        // The server's 404 is passed on in topError, and topLoadEnd still follows.
        assertEquals(List.of("topLoadStart", "topError {\"error\":{\"statusCode\":404}}", "topLoadEnd"), events(cell));
    }

    @Test
    public void a401RefreshesTheAccessTokenAndLoadsAgain() throws Exception {
        String id = photo();
        // Only the first request for the file gets a 401. The view then fetches a second token and
        // retries once, so both counts below are 2.
        device.fail("/sdk/v3/files/" + id, 401, 1);
        SwipeBackPhotoView cell = loaded(JavaOnlyMap.of("source", photoSource(id)));

        assertEquals(List.of("topLoadStart", "topLoad", "topLoadEnd"), events(cell));
        assertEquals(2, requests("POST /oauth/token"));
        assertEquals(2, requests("GET /sdk/v3/files/" + id + "/content"));
    }

    @Test
    public void aRefusedSignInSendsTopErrorWithTheSignInStatus() throws Exception {
        // The server now expects a different refresh token from the one stored in setUp, so
        // sign-in fails and topError carries 403.
        device.refreshToken = "another";
        SwipeBackPhotoView cell = loaded(JavaOnlyMap.of("source", photoSource(photo())));

        assertEquals(List.of("topLoadStart", "topError {\"error\":{\"statusCode\":403}}", "topLoadEnd"), events(cell));
    }
}
