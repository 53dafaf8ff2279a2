/*
 * Client side of a binder interface. Subclasses get a request from obtainRequestParcel, which
 * writes the descriptor token first, then send it through transactAndRead and read the returned
 * reply.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected BinderProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * Sends the call and returns the reply; the request parcel is always recycled.
     */
    protected final Parcel transactAndRead(final int code, final Parcel data) throws RemoteException {
        final Parcel reply = Parcel.obtain();
        try {
            // Flags 0 make a two-way call that waits for the reply.
            binder.transact(code, data, reply, 0);
            // Rethrows an exception the remote side wrote into the reply. On success the caller
            // owns the reply and must recycle it.
            reply.readException();
        }
        catch (RuntimeException e) {
            reply.recycle();
            throw e;
        }
        finally {
            data.recycle();
        }
        return reply;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel result = Parcel.obtain();
        // The token must match the descriptor the receiving stub enforces, or that side rejects
        // the call.
        result.writeInterfaceToken(descriptor);
        return result;
    }
}
