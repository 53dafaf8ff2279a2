/*
 * Exposes a React Native module named WDTransferManager; each method that JavaScript can call
 * passes its arguments straight to one BackupBridge method, handing on any promise for the bridge
 * to settle. The constructor stores the React context in a static field, which lets the static
 * sendEvent push device events to JavaScript from any code. It also registers for host lifecycle
 * callbacks, and these toggle the bridge's auto-upload flag according to whether the app is in the
 * foreground.
 */
package com.selrovik.solreno;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import app.backup.bridge.BackupBridge;
import logging.Logger;

public class WDTransferManagerModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

  private static final String MODULE_NAME = "WDTransferManager";

  /**
   * Static, so it holds the context of the most recently built module and stays null until the
   * first one is built.
   */
  private static ReactApplicationContext mReactContext;
  private final BackupBridge mBridge;

  /**
   * Emits through RCTDeviceEventEmitter; with no module built yet the event is silently dropped,
   * and a failing emit is only logged at debug level, never thrown back to the caller.
   */
  public static void sendEvent(String eventName, WritableMap params) {
    if (mReactContext != null) {
      try {
        mReactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
      } catch (Exception e) {
        Logger.d(MODULE_NAME, "React sendEvent exception " + e.getMessage());
      }
    }
  }

  /**
   * The static context is set before the bridge is created, so it is already in place if the
   * bridge's construction sends an event.
   */
  WDTransferManagerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    reactContext.addLifecycleEventListener(this);

    mReactContext = reactContext;
    mReactContext.addLifecycleEventListener(this);
    mBridge = new BackupBridge(reactContext);
  }

  @ReactMethod
  public void cancelAllUploads() {
    mBridge.getPendingUploadCount();
  }

  @ReactMethod
  public void cancelUpload(ReadableArray array) {
    mBridge.cancelFiles(array);
  }

  @ReactMethod
  public void enableAutoBackupProgress(boolean enable) {
    mBridge.setUploadOverCellular(enable);
  }

  @ReactMethod
  public void getAnalyticsInfo(Promise promise) {
    // The promise is only passed on; this module never resolves or rejects it itself, so the
    // JavaScript call completes only when the bridge settles it.
    mBridge.getBackupStatus(promise);
  }

  @ReactMethod
  public void getAutoBackupFolders(Promise promise) {
    mBridge.getStorageInfo(promise);
  }

  @ReactMethod
  public void getBackupProgress(Promise promise) {
    mBridge.getRemoteFolders(promise);
  }

  @ReactMethod
  public void getFileByHash(String hash, Promise promise) {
    mBridge.lookupFileByHash(hash, promise);
  }

  /**
   * Name under which JavaScript finds this module among the native modules.
   */
  @Override
  public String getName() {
    return MODULE_NAME;
  }

  @ReactMethod
  public void getPendingFiles(Promise promise) {
    mBridge.getUploadedFiles(promise);
  }

  @ReactMethod
  public void login(ReadableMap config, ReadableMap headers) {
    mBridge.applyConfiguration(config, headers);
  }

  @ReactMethod
  public void logout() {
    mBridge.resetSettings();
  }

  @ReactMethod
  public void onAppRefresh() {
    mBridge.triggerSync();
  }

  /**
   * Destroy and pause pass true and resume passes false, so within this module the auto-upload
   * flag is true whenever the host is not in the foreground.
   */
  @Override
  public void onHostDestroy() {
    mBridge.setAutoUploadEnabled(true);
  }

  @Override
  public void onHostPause() {
    mBridge.setAutoUploadEnabled(true);
  }

  @Override
  public void onHostResume() {
    mBridge.setAutoUploadEnabled(false);
  }

  @ReactMethod
  public void restartCameraRollBackup() {
    mBridge.restartAutoBackup();
  }

  @ReactMethod
  public void setAutoBackupDeviceId(String appName, String name) {
    mBridge.setBackupDevice(appName, name);
  }

  @ReactMethod
  public void setAutoBackupFolders(ReadableArray array) {
    mBridge.setCameraFolders(array);
  }

  @ReactMethod
  public void setManualUploadDeviceId(String appName) {
    mBridge.setDeviceId(appName);
  }

  @ReactMethod
  public void setNotificationOptions(ReadableMap options) {
    mBridge.setNotificationText(options);
  }

  /**
   * An InterruptedException from the bridge call is not caught here and propagates out of the
   * React method.
   */
  @ReactMethod
  public void setUploadFiles(ReadableArray array) throws InterruptedException {
    mBridge.deleteFiles(array);
  }

  @ReactMethod
  public void toggleCameraRollBackup(boolean enable) {
    mBridge.setBackupEnabled(enable);
  }

  @ReactMethod
  public void toggleSumoLogEnabled(boolean enable) {
    mBridge.setBackgroundSync(enable);
  }

  @ReactMethod
  public void toggleUseCellularDataForBackup(boolean enable) {
    mBridge.updateBackupMode(enable);
  }
}
