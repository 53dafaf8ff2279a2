/*
 * Adapts a SessionEventListener to StatusListenerStub. Event codes go to onStatusChanged
 * unchanged, and getSession returns the listener itself wrapped as an IObjectWrapper.
 */
package app.cast.framework;

import dynamic.IObjectWrapper;
import dynamic.ObjectWrapper;

public final class ListenerWrapper extends StatusListenerStub {
    private final SessionEventListener listener;

    public ListenerWrapper(SessionEventListener sessionEventListener) {
        this.listener = sessionEventListener;
    }

    @Override // app.cast.framework.StatusListenerStub
    public final void onEventCode(int i) {
        this.listener.onStatusChanged(i);
    }

    @Override // app.cast.framework.StatusListenerStub
    public final IObjectWrapper getSession() {
        return ObjectWrapper.wrap(this.listener);
    }
}
