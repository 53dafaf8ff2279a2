/*
 * Binder interface for a remote session. It has getters for state, version and the wrapped object,
 * plus int setters for transport state and volume that may throw RemoteException. SessionProxy
 * implements it across processes.
 */
package app.cast.framework;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface SessionInterface extends IInterface {
    void setTransportState(int i) throws RemoteException;

    int getSessionVersion();

    IObjectWrapper getWrappedObject();

    boolean isConnecting();

    boolean isMuted();

    int getRemoteState();

    void setRemoteVolume(int i) throws RemoteException;

    void setVolumeIndex(int i) throws RemoteException;

    boolean isPlaying();
}
