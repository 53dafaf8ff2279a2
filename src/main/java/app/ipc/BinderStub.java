package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
* A binder object that registers itself under the given interface descriptor.
*
*/
public class BinderStub extends Binder implements IInterface {
    
    protected BinderStub(String descriptor) {
        // Lets queryLocalInterface with this descriptor return this object, so callers in the same
        // process skip parcelling.
        attachInterface(this, descriptor);
    }
    
    @Override
    public final IBinder asBinder() {
        return this;
    }
    
    /**
    * Codes above the user range go to Binder first; codes in it must carry this interface's token.
    * This method is final, subclasses handle calls in handleTransaction.
    * @throws RemoteException
    */
    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            // System codes are offered to Binder first. Codes it does not handle still reach
            // handleTransaction.
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        }
        else {
            // Throws SecurityException when the caller's token does not match this descriptor.
            data.enforceInterface(getInterfaceDescriptor());
        }
        return handleTransaction(code, data, reply, flags);
    }
    
    /**
    * Handles a call for subclasses; by default no call is handled.
    */
    protected boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }
    
}
