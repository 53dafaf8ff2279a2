/*
 * Receiving side of the session manager listener binder. M picks the operation from the
 * transaction code, reads the arguments from the data parcel in order, calls the matching abstract
 * method and writes a no-exception header to the reply. Subclasses supply the listener methods.
 */
package app.cast.framework;

import android.os.Parcel;

import com.google.android.gms.internal.cast.h0_2;
import com.google.android.gms.internal.cast.u_2;

import dynamic.IObjectWrapper;

public abstract class SessionManagerListenerStub extends u_2 implements SessionManagerListener {
    public SessionManagerListenerStub() {
        super("com.google.android.gms.cast.framework.ISessionManagerListener");
    }

    @Override // com.google.android.gms.internal.cast.u_2
    protected final boolean M(int i, Parcel parcel, Parcel parcel2, int i2) {
        switch (i) {
            case 1:
                // Code 1 is the only one with a reply body. The session wrapper is written after
                // the no-exception header, and the caller must read them in that order.
                IObjectWrapper wrappedSession = getWrappedSession();
                parcel2.writeNoException();
                h0_2.e(parcel2, wrappedSession);
                return true;
            case 2:
                // Arguments must be read in the exact order the sender wrote them: the session
                // binder first, then any string, int or boolean.
                onSessionStarting(IObjectWrapper.Stub.asInterface(parcel.readStrongBinder()));
                parcel2.writeNoException();
                return true;
            case 3:
                onSessionStartedWithId(IObjectWrapper.Stub.asInterface(parcel.readStrongBinder()), parcel.readString());
                parcel2.writeNoException();
                return true;
            case 4:
                onSessionStartFailed(IObjectWrapper.Stub.asInterface(parcel.readStrongBinder()), parcel.readInt());
                parcel2.writeNoException();
                return true;
            case 5:
                onSessionEnding(IObjectWrapper.Stub.asInterface(parcel.readStrongBinder()));
                parcel2.writeNoException();
                return true;
            case 6:
                onSessionEndedWithError(IObjectWrapper.Stub.asInterface(parcel.readStrongBinder()), parcel.readInt());
                parcel2.writeNoException();
                return true;
            case 7:
                onSessionResumedWithId(IObjectWrapper.Stub.asInterface(parcel.readStrongBinder()), parcel.readString());
                parcel2.writeNoException();
                return true;
            case 8:
                onSessionResuming(IObjectWrapper.Stub.asInterface(parcel.readStrongBinder()), h0_2.f(parcel));
                parcel2.writeNoException();
                return true;
            case 9:
                onSessionSuspendedWithReason(IObjectWrapper.Stub.asInterface(parcel.readStrongBinder()), parcel.readInt());
                parcel2.writeNoException();
                return true;
            case 10:
                onSessionResumeFailed(IObjectWrapper.Stub.asInterface(parcel.readStrongBinder()), parcel.readInt());
                parcel2.writeNoException();
                return true;
            // Code 11 calls no listener method and replies with a fixed int constant written after
            // the header.
            case 11:
                parcel2.writeNoException();
                parcel2.writeInt(12451000);
                return true;
            default:
                return false;
        }
    }
}
