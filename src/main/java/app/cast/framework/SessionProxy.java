/*
 * Client side of the session binder. Each method sends a parcel under a fixed transaction code,
 * carrying an int argument for the setters. Getters read an int, a boolean or a binder-backed
 * IObjectWrapper from the reply and recycle the reply before returning.
 * SessionStub.asSessionInterface creates one when a binder has no local SessionInterface.
 */
package app.cast.framework;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.cast.a_2;
import com.google.android.gms.internal.cast.h0_2;

import dynamic.IObjectWrapper;

public final class SessionProxy extends a_2 implements SessionInterface {
    @Override // app.cast.framework.SessionInterface
    public final void setTransportState(int i) throws RemoteException {
        // The three setters share one shape, a single int sent under a different code each: 15
        // here, 13 for remote volume and 12 for volume index.
        Parcel parcel = M();
        parcel.writeInt(i);
        d0(15, parcel);
    }

    @Override // app.cast.framework.SessionInterface
    public final int getSessionVersion() {
        Parcel parcel = a0(18, M());
        int i = parcel.readInt();
        parcel.recycle();
        return i;
    }

    @Override // app.cast.framework.SessionInterface
    public final IObjectWrapper getWrappedObject() {
        // The reply carries a strong binder, turned into an IObjectWrapper through
        // IObjectWrapper.Stub.asInterface.
        Parcel parcel = a0(1, M());
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return wrapper;
    }

    @Override // app.cast.framework.SessionInterface
    public final boolean isConnecting() {
        Parcel parcel = a0(6, M());
        // Each boolean getter reads its flag before recycling the reply, because the parcel must
        // not be read once recycled.
        boolean result = h0_2.f(parcel);
        parcel.recycle();
        return result;
    }

    @Override // app.cast.framework.SessionInterface
    public final boolean isMuted() {
        Parcel parcel = a0(9, M());
        boolean result = h0_2.f(parcel);
        parcel.recycle();
        return result;
    }

    @Override // app.cast.framework.SessionInterface
    public final int getRemoteState() {
        Parcel parcel = a0(17, M());
        int i = parcel.readInt();
        parcel.recycle();
        return i;
    }

    @Override // app.cast.framework.SessionInterface
    public final void setRemoteVolume(int i) throws RemoteException {
        Parcel parcel = M();
        parcel.writeInt(i);
        d0(13, parcel);
    }

    @Override // app.cast.framework.SessionInterface
    public final void setVolumeIndex(int i) throws RemoteException {
        Parcel parcel = M();
        parcel.writeInt(i);
        d0(12, parcel);
    }

    @Override // app.cast.framework.SessionInterface
    public final boolean isPlaying() {
        Parcel parcel = a0(5, M());
        boolean result = h0_2.f(parcel);
        parcel.recycle();
        return result;
    }

    /**
     * Used by SessionStub.asSessionInterface for binders that expose no local SessionInterface.
     */
    SessionProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.cast.framework.ISession");
    }
}
