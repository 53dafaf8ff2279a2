/*
 * Turns session events into work on the owning CastSessionManager. Volume changes update its
 * state, while incoming messages and launch requests become remote calls submitted on its
 * CastClient. A client-bound event is silently dropped when the owner has no client. The client
 * must be a CastClientImpl, because each handler casts it before submitting.
 */
package app.cast.framework;

import apicall.RemoteCall;
import castapi.CastClient;
import castapi.CastClientImpl;
import castapi.NamespaceMessageCall;
import castinternal.CastConnection;
import tasks.TaskCompletionSource;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.common.api.internal.h_2;

final class SessionCallback extends SessionCallbackStub {
    final CastSessionManager owner;

    SessionCallback(CastSessionManager castSessionManager, CallbackAccessToken token) {
        this.owner = castSessionManager;
    }

    @Override // app.cast.framework.SessionCallbackStub
    public final void onVolumeChanged(int i) {
        // The callback's int is passed to updateState unchanged; SessionListenerDispatcher makes
        // the same call when an application disconnects.
        CastSessionManager.updateState(this.owner, i);
    }

    @Override // app.cast.framework.SessionCallbackStub
    public final void onMessageReceived(final String str) {
        if (CastSessionManager.getClient(this.owner) != null) {
            CastClient client = CastSessionManager.getClient(this.owner);
            h_2.a_2 builder = h_2.a();
            CastClientImpl clientImpl = (CastClientImpl) client;
            // The lambda captures str and runs handleMessage only when the submitted call is
            // executed with a connection and a completion source. No listener is attached to the
            // submission's result.
            clientImpl.submit(builder.b((RemoteCall<CastConnection, TaskCompletionSource>) (connection, source) -> clientImpl.handleMessage(str, connection, source)).e(8409).a());
        }
    }

    @Override // app.cast.framework.SessionCallbackStub
    public final void onNamespaceMessage(final String str, final String str2) {
        if (CastSessionManager.getClient(this.owner) != null) {
            CastClient client = CastSessionManager.getClient(this.owner);
            h_2.a_2 builder = h_2.a();
            CastClientImpl clientImpl = (CastClientImpl) client;
            // Unlike onMessageReceived, the submitted result here gets a NamespaceResultListener
            // bound to this callback.
            clientImpl.submit(builder.b(new NamespaceMessageCall(clientImpl, str, str2, null)).e(8407).a())
                    .addResultListener(new NamespaceResultListener(this));
        }
    }

    @Override // app.cast.framework.SessionCallbackStub
    public final void onLaunchRequested(final String str, final LaunchOptions launchOptions) {
        if (CastSessionManager.getClient(this.owner) != null) {
            CastClient client = CastSessionManager.getClient(this.owner);
            h_2.a_2 builder = h_2.a();
            CastClientImpl clientImpl = (CastClientImpl) client;
            // Both str and launchOptions are captured by the lambda. The submission's outcome goes
            // to a LaunchResultListener bound to this callback.
            clientImpl.submit(builder.b((RemoteCall<CastConnection, TaskCompletionSource>) (connection, source) -> clientImpl.launchApplication(str, launchOptions, connection, source)).e(8406).a())
                    .addResultListener(new LaunchResultListener(this));
        }
    }
}
