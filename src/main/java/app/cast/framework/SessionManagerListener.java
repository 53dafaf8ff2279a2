/*
 * Binder callback for each stage of a session's start, resume, suspend and end. Every stage
 * receives the session as an IObjectWrapper, and most also receive a session id, an int code or a
 * boolean. SessionManagerListenerStub maps incoming transaction codes onto these methods.
 */
package app.cast.framework;

import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface SessionManagerListener extends IInterface {
    IObjectWrapper getWrappedSession();

    void onSessionEndedWithError(IObjectWrapper iObjectWrapper, int i);

    void onSessionEnding(IObjectWrapper iObjectWrapper);

    void onSessionResumeFailed(IObjectWrapper iObjectWrapper, int i);

    void onSessionResumedWithId(IObjectWrapper iObjectWrapper, String str);

    void onSessionResuming(IObjectWrapper iObjectWrapper, boolean z);

    void onSessionStartFailed(IObjectWrapper iObjectWrapper, int i);

    void onSessionStartedWithId(IObjectWrapper iObjectWrapper, String str);

    void onSessionStarting(IObjectWrapper iObjectWrapper);

    void onSessionSuspendedWithReason(IObjectWrapper iObjectWrapper, int i);
}
