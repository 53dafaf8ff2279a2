/*
 * Registers a dispatcher for the "WatermarkSettings.SIZE" event in
 * ImglyEventDispatcher.eventInterfaces and relays it to each listener of a set. Each method locks
 * the set for reading, stops at once if the lock is refused, and loops over get(i) until it
 * returns null. Each listener goes back to the set through Synchrony, MainThread or WorkerThread,
 * which the set must implement for that mode.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_WatermarkSettings_SIZE implements EventCall {
    static {
        ImglyEventDispatcher.eventInterfaces.put("WatermarkSettings.SIZE", new $EventCall_WatermarkSettings_SIZE());
    }

    @Override
    public void call(EventSetInterface listeners, boolean debug) {
        // readLock returning false skips delivery entirely, and the unlock in finally runs only on
        // this locked path.
        if (listeners.readLock()) {
            try {
                for (int i = 0; ; i++) {
                    Object listener = listeners.get(i);
                    if (listener == null) break;
                    ((Synchrony) listeners).$callEvent_WatermarkSettings_SIZE(listener, debug);
                }
            } finally {listeners.readUnlock();}
        }
    }

    @Override
    public void callInMainThread(EventSetInterface listeners, boolean debug) {
        if (listeners.readLock()) {
            try {
                for (int i = 0; ; i++) {
                    Object listener = listeners.get(i);
                    if (listener == null) break;
                    ((MainThread) listeners).onMainThreadEvent(listener, debug);
                }
            } finally {listeners.readUnlock();}
        }
    }

    @Override
    public void callOnWorkerThread(EventSetInterface listeners, boolean debug) {
        if (listeners.readLock()) {
            try {
                for (int i = 0; ; i++) {
                    Object listener = listeners.get(i);
                    if (listener == null) break;
                    ((WorkerThread) listeners).onWorkerThreadEvent(listener, debug);
                }
            } finally {listeners.readUnlock();}
        }
    }


    public interface Synchrony<T> {
        void $callEvent_WatermarkSettings_SIZE(T listener, boolean debug);
    }

    /**
     * This signature has no event argument, so a set implementing MainThread gets the same call
     * for every event routed here.
     */
    public interface MainThread<T> {
        void onMainThreadEvent(T listener, boolean debug);
    }

    public interface WorkerThread<T> {
        void onWorkerThreadEvent(T listener, boolean debug);
    }
}
