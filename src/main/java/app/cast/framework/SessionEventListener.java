/*
 * Single-method callback taking an int status code, as forwarded by ListenerWrapper.
 */
package app.cast.framework;

public interface SessionEventListener {
    void onStatusChanged(int i);
}
