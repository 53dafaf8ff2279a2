/*
 * Client side of the session manager binder. Each method writes its arguments into a parcel and
 * sends it with a fixed transaction code, which must match the code the receiving side decodes for
 * that operation. Getters read their result from the returned parcel and recycle it before
 * returning.
 */
package app.cast.framework;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.cast.a_2;
import com.google.android.gms.internal.cast.h0_2;

import dynamic.IObjectWrapper;

public final class SessionManagerProxy extends a_2 implements SessionManagerInterface {
    @Override // app.cast.framework.SessionManagerInterface
    public final void addSessionListener(SessionManagerListener sessionManagerListener) throws RemoteException {
        // Adding and removing a listener send the same payload and differ only in transaction
        // code, 3 versus 2.
        Parcel parcel = M();
        h0_2.e(parcel, sessionManagerListener);
        d0(3, parcel);
    }

    @Override // app.cast.framework.SessionManagerInterface
    public final void removeSessionListener(SessionManagerListener sessionManagerListener) throws RemoteException {
        Parcel parcel = M();
        h0_2.e(parcel, sessionManagerListener);
        d0(2, parcel);
    }

    @Override // app.cast.framework.SessionManagerInterface
    public final void registerProvider(SessionProviderInterface provider) throws RemoteException {
        Parcel parcel = M();
        h0_2.e(parcel, provider);
        d0(4, parcel);
    }

    @Override // app.cast.framework.SessionManagerInterface
    public final IObjectWrapper getCurrentSession() {
        // The wrapper is read before recycle, since a recycled parcel may be reused and must not
        // be read again.
        Parcel parcel = a0(1, M());
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return wrapper;
    }

    @Override // app.cast.framework.SessionManagerInterface
    public final IObjectWrapper getSessionWrapper() {
        Parcel parcel = a0(7, M());
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return wrapper;
    }

    @Override // app.cast.framework.SessionManagerInterface
    public final void setSessionFlags(boolean primary, boolean secondary) throws RemoteException {
        Parcel parcel = M();
        // The two flags are written in parameter order, primary then secondary, and the receiver
        // must read them in that order.
        h0_2.b(parcel, primary);
        h0_2.b(parcel, secondary);
        d0(6, parcel);
    }

    @Override // app.cast.framework.SessionManagerInterface
    public final int getSessionCount() {
        // The session count is the first int in the reply, so nothing else may be read before it.
        Parcel parcel = a0(8, M());
        int i = parcel.readInt();
        parcel.recycle();
        return i;
    }

    /**
     * Package-private, and bound to the session manager descriptor string passed to the
     * superclass.
     */
    SessionManagerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.cast.framework.ISessionManager");
    }
}
