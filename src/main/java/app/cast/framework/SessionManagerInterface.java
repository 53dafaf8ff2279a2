/*
 * Binder interface for the remote session manager. It adds or removes SessionManagerListeners,
 * registers a session provider, reads the current session and the session count, and sets two
 * boolean flags. SessionManagerProxy implements it.
 */
package app.cast.framework;

import android.os.IInterface;
import android.os.RemoteException;

import dynamic.IObjectWrapper;

public interface SessionManagerInterface extends IInterface {
    void addSessionListener(SessionManagerListener sessionManagerListener) throws RemoteException;

    IObjectWrapper getCurrentSession();

    int getSessionCount();

    IObjectWrapper getSessionWrapper();

    void registerProvider(SessionProviderInterface provider) throws RemoteException;

    void removeSessionListener(SessionManagerListener sessionManagerListener) throws RemoteException;

    void setSessionFlags(boolean primary, boolean secondary) throws RemoteException;
}
