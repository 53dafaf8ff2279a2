/*
 * Intercepts MediaSessionManager.createSession so that each MediaSession the app creates is served
 * by a SessionRecord inside the process. The record is a single InvocationHandler behind two
 * proxies. The ISession proxy is the one the session writes to; the ISessionController proxy is
 * the one its MediaControllers read from and send commands to. Session-side setters store state
 * and then notify every registered controller callback. Controller-side calls read that state or
 * forward transport controls to the session's CallbackStub.
 */
package host;

import android.app.PendingIntent;
import android.content.pm.ParceledListSlice;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.ParcelableListBinder;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

/**
 * Host part: Android's media session service, in the system server, keeps each media session's
 * state, hands it to the session's controllers and passes their transport controls and commands
 * to the session. Robolectric has no such service, and its MediaController only holds what a test
 * sets. Here each session the app creates gets such a record in the process, and the real
 * MediaController talks to it through its token.
 */
@Implements(MediaSessionManager.class)
public class ShadowMediaSessions extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub session, String tag, Bundle sessionInfo) {
        // Builds the record but returns only its ISession proxy; the record stays reachable
        // through that proxy's handler, and the session gets the controller proxy through
        // getController.
        return new SessionRecord(session, tag).session;
    }

    /** The real MediaController, in place of Robolectric's, which holds only what a test sets. */
    @Implements(MediaController.class)
    public static class ShadowRealMediaController {
    }

    /** One session's record: its ISession (the session's side) and ISessionController (its controllers'). */
    static final class SessionRecord implements InvocationHandler {
        final MediaSession.CallbackStub callbacks;
        final String tag;
        /**
         * One Binder answers asBinder for both proxies, so the session's token and its controllers
         * resolve to the same record.
         */
        final Binder binder = new Binder();
        /**
         * Copy-on-write, so a callback that unregisters during a notification does not break the
         * loops below.
         */
        final List<ISessionControllerCallback> controllers = new CopyOnWriteArrayList<>();
        final ISession session;
        final ISessionController controller;
        /**
         * The last values the session set; each is null, or 0 for flags, until set, and the
         * controller getters read them back.
         */
        MediaMetadata metadata;
        PlaybackState state;
        PendingIntent launchIntent;
        Bundle extras;
        List<MediaSession.QueueItem> queue;
        long flags;

        SessionRecord(MediaSession.CallbackStub callbacks, String tag) {
            this.callbacks = callbacks;
            this.tag = tag;
            // Both proxies are defined in the loader of the AIDL interfaces so those interfaces
            // are visible to them.
            ClassLoader loader = ISession.class.getClassLoader();
            session = (ISession) Proxy.newProxyInstance(loader, new Class<?>[] {ISession.class}, this);
            // Both proxies route to the one invoke below, which tells calls apart only by method
            // name.
            controller = (ISessionController) Proxy.newProxyInstance(loader, new Class<?>[] {ISessionController.class}, this);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] a) throws Throwable {
            // Every forwarded command is reported as coming from this process's own pid and uid.
            int pid = Process.myPid();
            int uid = Process.myUid();
            switch (method.getName()) {
                case "asBinder": return binder;
                // The session's side.
                case "getController": return controller;
                case "setMetadata":
                    metadata = (MediaMetadata) a[0];
                    // The value is stored first, then pushed synchronously to each registered
                    // controller callback in registration order.
                    for (ISessionControllerCallback c : controllers) c.onMetadataChanged(metadata);
                    return null;
                case "setPlaybackState":
                    state = (PlaybackState) a[0];
                    for (ISessionControllerCallback c : controllers) c.onPlaybackStateChanged(state);
                    return null;
                case "sendEvent":
                    for (ISessionControllerCallback c : controllers) c.onEvent((String) a[0], (Bundle) a[1]);
                    return null;
                case "setExtras":
                    extras = (Bundle) a[0];
                    for (ISessionControllerCallback c : controllers) c.onExtrasChanged(extras);
                    return null;
                case "destroySession":
                    // Only notifies controllers; the record keeps its state and its registrations.
                    for (ISessionControllerCallback c : controllers) c.onSessionDestroyed();
                    return null;
                case "setLaunchPendingIntent": launchIntent = (PendingIntent) a[0]; return null;
                // The Integer argument is unboxed and widened into the long field.
                case "setFlags": flags = (Integer) a[0]; return null;
                case "getBinderForSetQueue":
                    // The queue arrives through a ParcelableListBinder whose callback stores the
                    // received items in queue.
                    return new ParcelableListBinder<>(MediaSession.QueueItem.class, items -> queue = items);
                case "resetQueue": queue = null; return null;
                // The controllers' side.
                case "registerCallback": controllers.add((ISessionControllerCallback) a[1]); return null;
                case "unregisterCallback":
                    // Matched by binder identity, so a different wrapper around the same binder is
                    // removed as well.
                    controllers.removeIf(c -> c.asBinder() == ((ISessionControllerCallback) a[0]).asBinder());
                    return null;
                case "getMetadata": return metadata;
                // Wrapped in a ParceledListSlice as the interface returns it; null until a queue
                // is set and again after resetQueue.
                case "getQueue": return queue == null ? null : new ParceledListSlice<>(queue);
                case "getPlaybackState": return state;
                case "getLaunchPendingIntent": return launchIntent;
                case "getExtras": return extras;
                case "getFlags": return flags;
                case "getTag": return tag;
                // Each controller command becomes the matching CallbackStub call, with the first
                // argument passed through ahead of this process's pid and uid.
                case "sendCommand": callbacks.onCommand((String) a[0], pid, uid, (String) a[1], (Bundle) a[2], (ResultReceiver) a[3]); return null;
                case "prepareFromMediaId": callbacks.onPrepareFromMediaId((String) a[0], pid, uid, (String) a[1], (Bundle) a[2]); return null;
                case "playFromMediaId": callbacks.onPlayFromMediaId((String) a[0], pid, uid, (String) a[1], (Bundle) a[2]); return null;
                case "play": callbacks.onPlay((String) a[0], pid, uid); return null;
                case "pause": callbacks.onPause((String) a[0], pid, uid); return null;
                case "stop": callbacks.onStop((String) a[0], pid, uid); return null;
                case "next": callbacks.onNext((String) a[0], pid, uid); return null;
                case "previous": callbacks.onPrevious((String) a[0], pid, uid); return null;
                case "seekTo": callbacks.onSeekTo((String) a[0], pid, uid, (Long) a[1]); return null;
                // skipToQueueItem is delivered as onSkipToTrack, carrying the queue item id.
                case "skipToQueueItem": callbacks.onSkipToTrack((String) a[0], pid, uid, (Long) a[1]); return null;
                case "sendCustomAction": callbacks.onCustomAction((String) a[0], pid, uid, (String) a[1], (Bundle) a[2]); return null;
                default:
                    // Any method not listed above returns a neutral value: false, 0, 0L or null,
                    // according to its return type.
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    return type == long.class ? 0L : null;
            }
        }
    }
}
