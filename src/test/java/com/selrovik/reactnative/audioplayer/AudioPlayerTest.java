/*
 * Robolectric tests of the audio player package as React Native drives it, with a mocked catalyst
 * whose RCTEventEmitter records each event sent to JavaScript. The test creates MusicService
 * itself and registers its binder for bindService, so the view's media browser connects to that
 * instance in-process. Playback work runs on background threads and posts to the main looper, so
 * runUntil alternates short main-looper steps with real sleeps until a condition holds. The played
 * set is filled by LiveData observers on the shared MusicServiceConnection and records which track
 * ids reached the playing state. lastEvent and hasEvent read back what was sent to the view's
 * React tag.
 */
package com.selrovik.reactnative.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.doReturn;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.media.track.Track;
import app.notification.NotificationBuilder;
import audioplayer.bridge.AudioPlayerPackage;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.selrovik.reactnative.audioplayer.common.MusicServiceConnection;
import com.selrovik.reactnative.audioplayer.media.MusicService;
import com.selrovik.reactnative.audioplayer.react.ReactNativeAudioPlayerModule;
import com.selrovik.reactnative.audioplayer.react.ReactNativeAudioPlayerView;
import com.selrovik.reactnative.audioplayer.react.ReactNativeAudioPlayerViewManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import host.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import resources.R;

/**
 * The audio player as React Native joins it: the module and the view manager from
 * AudioPlayerPackage, MusicService bound by the view's media browser, ExoPlayer playing WAV files.
 */
@RunWith(AppTestRunner.class)
public class AudioPlayerTest {

    /**
     * The React tag that every view is created with; lastEvent accepts only events sent for this
     * tag.
     */
    private static final int VIEW_ID = 7;

    /**
     * Holds the generated WAV files; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private RCTEventEmitter events;
    private ReactApplicationContext reactContext;
    private ServiceController<MusicService> service;
    private AudioPlayerPackage audioPlayer = new AudioPlayerPackage();
    /**
     * Built lazily by played() once per test, because JUnit makes a new instance of the class for
     * each test.
     */
    private Set<String> played;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        // RETURNS_MOCKS makes every unstubbed call on the catalyst return a mock instead of null,
        // so the React context can start without a real bridge.
        CatalystInstance catalyst = mock(CatalystInstance.class, org.mockito.Mockito.RETURNS_MOCKS);
        events = mock(RCTEventEmitter.class);
        // Routes getJSModule(RCTEventEmitter) to the mock, so each event a view sends becomes a
        // receiveEvent call the test can verify.
        doReturn(events).when(catalyst).getJSModule(RCTEventEmitter.class);
        reactContext = new ReactApplicationContext(app);
        reactContext.initializeWithInstance(catalyst);
        // Android creates MusicService when the player's media browser binds it.
        service = Robolectric.buildService(MusicService.class).create();
        // From here on, binding to MusicService returns this service's browser binder, so the view
        // and the module reach the instance the test controls.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }

    @After
    public void stopHost() {
        // Clears the shared connection so that the next test's getOrCreate does not hand back one
        // bound to this destroyed service.
        MusicServiceConnection.Companion.clearInstance();
        service.destroy();
    }

    @Test
    public void updatePlaylistLoadsThePlaylistIntoTheService() throws Exception {
        ReactNativeAudioPlayerModule module =
                (ReactNativeAudioPlayerModule) audioPlayer.createNativeModules(reactContext).get(0);
        module.updatePlaylist(JavaOnlyArray.from(List.of(track("1", "One", wav("one.wav")), track("2", "Two", wav("two.wav")))));

        // The playlist is kept in the module's companion, so it can be read without going through
        // the service.
        List<Track> playlist = ReactNativeAudioPlayerModule.Companion.getItemsArray();
        assertEquals(2, playlist.size());
        assertEquals("Two", playlist.get(1).getTitle());
        // The module's UPDATE command loaded the playlist into the service, which plays from it.
        MusicServiceConnection connection = MusicServiceConnection.Companion.getOrCreate(reactContext);
        // The transport controls work only after the browser has connected, which happens over
        // later looper steps.
        runUntil(() -> isConnected(connection));
        connection.getTransportControls().playFromMediaId("2", new Bundle());
        // Playback of "2" shows that the service found the id in the playlist the module gave it.
        runUntil(() -> played(connection).contains("2"));
    }

    @Test
    public void viewWithSrcPlaysTheFirstTrackAndShowsTheNowPlayingNotification() throws Exception {
        ReactNativeAudioPlayerView view = showPlayer("1", track("1", "One", wav("one.wav")), track("2", "Two", wav("two.wav")));
        MusicServiceConnection connection = MusicServiceConnection.Companion.getOrCreate(reactContext);

        runUntil(() -> played(connection).contains("1"));
        runUntil(() -> "One".equals(text(view, R.id.title_text)));
        // The foreground notification is posted while the track plays, which is why its middle
        // action below is Pause.
        runUntil(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("One", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // While a track plays, the notification has three actions, in order: Previous, Pause,
        // Next.
        assertEquals(3, notification.actions.length);
        assertEquals("Previous", notification.actions[0].title.toString());
        assertEquals("Pause", notification.actions[1].title.toString());
        assertEquals("Next", notification.actions[2].title.toString());
    }

    @Test
    public void aStoppedSessionThatOnlySkipsBackShowsNoActionInTheCompactView() throws Exception {
        // The session is built by hand, not through the service, so the notification builder sees
        // only this metadata and state.
        MediaSessionCompat session = new MediaSessionCompat(app, "stopped");
        session.setMetadata(new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_TITLE, "One").build());
        session.setPlaybackState(new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1f).build());

        // buildNotification is a suspend function; runBlocking calls it from Java and passes the
        // continuation explicitly.
        Notification notification = BuildersKt.<Notification>runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> new NotificationBuilder(app).buildNotification(session.getSessionToken(), continuation));

        // Only skip-back is allowed, so one action is built, and a stopped session puts none of
        // them in the compact view.
        assertEquals(1, notification.actions.length);
        assertEquals(0, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS).length);
    }

    @Test
    public void skipNextMovesToTheSecondTrack() throws Exception {
        ReactNativeAudioPlayerView view = showPlayer("1", track("1", "One", wav("one.wav")), track("2", "Two", wav("two.wav")));
        MusicServiceConnection connection = MusicServiceConnection.Companion.getOrCreate(reactContext);
        runUntil(() -> played(connection).contains("1"));

        // Clicking next sends a skip to the service and reports it to JavaScript as a client
        // action.
        view.findViewById(R.id.next_button).performClick();

        runUntil(() -> played(connection).contains("2") && "Two".equals(text(view, R.id.title_text)));
        ReadableMap action = lastEvent("onClientAction");
        assertEquals("skip", action.getString("code"));
        // The attributes tell which way the skip went; next is true here.
        assertTrue(action.getMap("attributes").getBoolean("next"));
    }

    @Test
    public void playlistButtonOpensThePlaylistOverThePlayer() throws Exception {
        ReactNativeAudioPlayerView view = showPlayer("1", track("1", "One", wav("one.wav")), track("2", "Two", wav("two.wav")));
        // The playlist lays itself out on every display frame; here frames come only as a test
        // asks for them.
        ShadowChoreographer.setPaused(true);

        // The event and the adapter are checked right after the click with no looper step, so both
        // must be set within the click handling itself.
        view.findViewById(R.id.playlist_button).performClick();

        ReadableMap action = lastEvent("onClientAction");
        assertEquals("playlist_open", action.getString("code"));
        // count is the number of playlist items, two here.
        assertEquals(2, action.getMap("attributes").getInt("count"));
        RecyclerView tracks = view.findViewById(R.id.track_list);
        assertEquals(2, tracks.getAdapter().getItemCount());
    }

    @Test
    public void aTrackThatCannotBeReadSendsOnError() throws Exception {
        File notAudio = folder.newFile("broken.wav");
        // Plain text under a .wav name, so reading it as audio fails.
        Files.write(notAudio.toPath(), "this is not audio".getBytes());
        showPlayer("1", track("1", "Broken", notAudio));

        runUntil(() -> hasEvent("onError"));
        // The code field carries the player's error message text as it was sent.
        assertEquals("The file's format is not recognised", lastEvent("onError").getString("code"));
    }

    @Test
    public void closeSendsPlayerClosedAndOnClose() throws Exception {
        ReactNativeAudioPlayerView view = showPlayer("1", track("1", "One", wav("one.wav")));

        view.findViewById(R.id.close_button).performClick();

        assertEquals("player_closed", lastEvent("onClientAction").getString("code"));
        // This is an assertion: verify fails if onClose was never sent for this view.
        lastEvent("onClose");
    }

    @Test
    public void durationsShowAsMinutesOrHoursAndRemainingTimeCountsDown() throws Exception {
        // Just under two hours: the host plays faster than real time, and the remaining time keeps its hour
        // until a whole hour has played, far more than it plays before the title shows.
        ReactNativeAudioPlayerView view = showPlayer("1", track("1", "Long", wav("long.wav", 7199)));
        // Before the track is loaded, both the position and the remaining time read as zero.
        assertEquals("0:00", text(view, R.id.position));
        assertEquals("-0:00", text(view, R.id.duration_text));

        runUntil(() -> "Long".equals(text(view, R.id.title_text)));
        // 7199 seconds is 1:59:59, so playback starts at -1:59:59 and the pattern holds until a
        // whole hour has played; the first argument prints the actual text if the check fails.
        assertTrue(text(view, R.id.duration_text), text(view, R.id.duration_text).matches("-1:[0-5]\\d:[0-5]\\d"));
    }

    @Test
    public void playlistItemsTakeSecondsAsMillisecondsAndFallBackForMissingMetadata() throws Exception {
        // A null title is left out of the metadata, so only the top-level title set below can
        // supply it.
        HashMap<String, Object> full = track("1", null, wav("one.wav"));
        HashMap<String, Object> metadata = (HashMap<String, Object>) full.get("metadata");
        // Bridge numbers arrive as doubles; 183.5 seconds is expected to become 183500
        // milliseconds.
        metadata.put("duration", 183.5);
        metadata.put("year", 2001.0);
        metadata.put("trackNum", 3.0);
        full.put("title", "Top title");
        // A shallow copy: removing metadata from it leaves full's entry in place.
        HashMap<String, Object> bare = new HashMap<>(full);
        bare.remove("metadata");

        // updateFromData takes a plain ArrayList, the form ReadableArray.toArrayList hands over.
        ReactNativeAudioPlayerModule.Companion.updateFromData(new java.util.ArrayList<>(List.of(full, bare)));

        Track first = ReactNativeAudioPlayerModule.Companion.getItemsArray().get(0);
        assertEquals(183500L, first.getDuration());
        // The doubles come back as an int year and a long track number.
        assertEquals(2001, first.getYear());
        assertEquals(3L, first.getTrackNum());
        assertEquals("Top title", first.getTitle());
        Track second = ReactNativeAudioPlayerModule.Companion.getItemsArray().get(1);
        // Without metadata, the duration falls back to 0 and the artist to an empty string.
        assertEquals(0L, second.getDuration());
        assertEquals("", second.getArtist());
        HashMap<String, Object> noId = new HashMap<>(full);
        noId.remove("id");
        // An item without an id is rejected with a RuntimeException rather than added.
        assertThrows(RuntimeException.class,
                () -> ReactNativeAudioPlayerModule.Companion.updateFromData(new java.util.ArrayList<>(List.of(noId))));
    }

    /** The view as React Native shows it: created by its manager with a src prop, on a resumed activity. */
    @SafeVarargs
    private final ReactNativeAudioPlayerView showPlayer(String id, HashMap<String, Object>... tracks) {
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactNativeAudioPlayerViewManager manager =
                (ReactNativeAudioPlayerViewManager) audioPlayer.createViewManagers(reactContext).get(0);
        JavaOnlyMap src = JavaOnlyMap.of("id", id, "items", JavaOnlyArray.from(List.of(tracks)));
        // The src prop reaches the view through its manager, the way a React render would pass it.
        ReactNativeAudioPlayerView view = manager.createView(VIEW_ID, new ThemedReactContext(reactContext, activity),
                new ReactStylesDiffMap(JavaOnlyMap.of("src", src)), null, null);
        activity.setContentView(view);
        // Tells the React context its activity is in front, as React Native does when that
        // activity resumes.
        reactContext.onHostResume(activity);
        return view;
    }

    /** One playlist item as the bridge hands it over (ReadableArray.toArrayList): maps and doubles. */
    private static HashMap<String, Object> track(String id, String title, File file) {
        HashMap<String, Object> metadata = new HashMap<>();
        // Durations are given in seconds as doubles; 600.0 is ten minutes, the length of
        // wav(name).
        metadata.put("duration", 600.0);
        if (title != null) metadata.put("title", title);
        metadata.put("artist", "Artist");
        HashMap<String, Object> track = new HashMap<>();
        track.put("id", id);
        // A file URI, so the player reads the track straight from disk.
        track.put("source", file.toURI().toString());
        track.put("image", "");
        track.put("metadata", metadata);
        return track;
    }

    /** A ten-minute mono 16-bit PCM WAV file: the host plays it faster than real time. */
    private File wav(String name) throws IOException {
        // 600 seconds is ten minutes.
        return wav(name, 600);
    }

    /** A WAV file of the given seconds: one second of tone, then silence. */
    private File wav(String name, int seconds) throws IOException {
        return host.Phone.wav(folder.newFile(name), seconds);
    }

    private static boolean isConnected(MusicServiceConnection connection) {
        try {
            // Throws until the browser has connected; here the exception only means not yet.
            connection.getTransportControls();
            return true;
        } catch (RuntimeException notYet) {
            return false;
        }
    }

    private static String nowPlayingId(MusicServiceConnection connection) {
        MediaMetadataCompat metadata = connection.getNowPlaying().getValue();
        // Null until the service has sent metadata for a track.
        return metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
    }

    /** The ids of the tracks the connection has reported playing, recorded from the first call on. */
    private Set<String> played(MusicServiceConnection connection) {
        if (played == null) {
            played = new CopyOnWriteArraySet<>();
            // One observer on both LiveData values records an id whichever of state or track
            // changes last, and adds it only while the state is PLAYING.
            Observer<Object> record = change -> {
                if (connection.getPlaybackState().getValue().getState() == PlaybackStateCompat.STATE_PLAYING) {
                    played.add(nowPlayingId(connection));
                }
            };
            // observeForever needs no lifecycle owner, so both observers stay active for the rest
            // of the test.
            connection.getPlaybackState().observeForever(record);
            connection.getNowPlaying().observeForever(record);
        }
        return played;
    }

    private static String text(ReactNativeAudioPlayerView view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private boolean hasEvent(String name) {
        try {
            // verify throws an AssertionError when no call matched; the catch turns that into
            // false, so runUntil can poll.
            verify(events, atLeastOnce()).receiveEvent(anyInt(), eq(name), any());
            return true;
        } catch (AssertionError none) {
            return false;
        }
    }

    private ReadableMap lastEvent(String name) {
        ArgumentCaptor<WritableMap> event = ArgumentCaptor.forClass(WritableMap.class);
        // The captor keeps every matching event, and getValue returns the latest one.
        verify(events, atLeastOnce()).receiveEvent(eq(VIEW_ID), eq(name), event.capture());
        return event.getValue();
    }

    private static void idle(long ms) throws InterruptedException {
        // Works in 10 ms steps: idle(30) advances the main looper three times by 10 ms and sleeps
        // about 6 ms of real time.
        for (long t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
    }

    /** Runs the main looper (and real time, for the work on background threads) until done. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of idle(10), about 10 seconds of looper time, before the final
        // check.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle(10);
        }
        // Checks once more, so a condition that was never met fails the test.
        assertTrue(done.getAsBoolean());
    }
}
