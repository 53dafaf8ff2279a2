/*
 * Base class for local session implementations, plus the factory that turns an IBinder into a
 * SessionInterface.
 */
package app.cast.framework;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.cast.u_2;

public abstract class SessionStub extends u_2 implements SessionInterface {
    public static SessionInterface asSessionInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // A binder whose local interface is already a SessionInterface is returned directly, with
        // no parceling. Any other binder is wrapped in a SessionProxy, and a null binder gives
        // null.
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.cast.framework.ISession");
        return localInterface instanceof SessionInterface ? (SessionInterface) localInterface : new SessionProxy(iBinder);
    }

    protected SessionStub() {
        super("com.google.android.gms.cast.framework.ISession");
    }
}
