/*
 * Keeps one lazily created instance that fetches the Cast session manager and a session listener
 * from DraleRixModule, then attaches or detaches that listener on request. If Cast setup throws,
 * the error is logged and the fields stay null, so adding and removing do nothing.
 */
package com.dralerix;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

public class DraleRixListener {
  private static DraleRixListener mInstance = null;
  private SessionManagerListener mSessionManagerListener;
  private SessionManager mSessionManager;

  private DraleRixListener(Context applicationContext) {
    try {
      CastContext castContext = CastContext.getSharedInstance(applicationContext);
      mSessionManager = castContext.getSessionManager();
      mSessionManagerListener = DraleRixModule.getSessionManagerListener();
    } catch (RuntimeException e) {
      Log.e("DraleRixListener", "Unable to init ChromeCast with exception " + e.getMessage());
    }
  }

  /**
   * The first call with a non-null context creates the instance, and later calls ignore their
   * context. Before that, a null context returns null.
   */
  public static DraleRixListener getInstance(Context applicationContext) {
    if (mInstance == null && applicationContext != null) {
      mInstance = new DraleRixListener(applicationContext);
    }
    return mInstance;
  }

  /**
   * Does nothing unless the constructor set both the session manager and the listener.
   */
  public void addListener() {
    if (mSessionManager != null && mSessionManagerListener != null) {
      mSessionManager.addSessionManagerListener(this.mSessionManagerListener);
    }
  }

  public void removeListener() {
    if (mSessionManager != null && mSessionManagerListener != null) {
      mSessionManager.removeSessionManagerListener(this.mSessionManagerListener);
    }
  }
}
