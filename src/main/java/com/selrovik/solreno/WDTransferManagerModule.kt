/*
 * React Native module that forwards each JavaScript call to a single TransferBridge built from the
 * React context. It also listens to host lifecycle events, so the bridge is told the app is in the
 * background on pause or destroy and in the foreground on resume. Nullable arguments from
 * JavaScript are asserted with !! before forwarding, so a null sent from JS throws
 * NullPointerException here and never reaches the bridge. Methods that take a Promise hand it to
 * the bridge, which is left to resolve or reject it.
 */
package com.selrovik.solreno

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import transfer.TransferBridge

class WDTransferManagerModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context),
  LifecycleEventListener {
  private val bridge: TransferBridge
  init {
    context.addLifecycleEventListener(this)
    // Created once per module instance and shared by every @ReactMethod and lifecycle callback.
    bridge = TransferBridge(context)
  }

  override fun getName(): String {
    return MODULE_NAME
  }

  override fun onHostResume() {
    bridge.setAppInBackground(false)
  }

  override fun onHostPause() {
    bridge.setAppInBackground(true)
  }

  /**
   * Destroy is handled like pause: the bridge is told the app is in the background.
   */
  override fun onHostDestroy() {
    bridge.setAppInBackground(true)
  }

  @ReactMethod
  fun cancelAllUploads() {
    bridge.cancelAllUploads()
  }

  @ReactMethod
  fun cancelUpload(readableArray: ReadableArray?) {
    bridge.cancelUpload(readableArray!!)
  }

  @ReactMethod
  fun getAnalyticsInfo(promise: Promise?) {
    bridge.getAnalyticsInfo(promise!!)
  }

  @ReactMethod
  fun getFileByHash(str: String?, promise: Promise?) {
    bridge.getFileByHash(str!!, promise!!)
  }

  @ReactMethod
  fun getPendingFiles(promise: Promise?) {
    bridge.getPendingFiles(promise!!)
  }

  @ReactMethod
  fun login(readableMap: ReadableMap?, readableMap2: ReadableMap?) {
    bridge.login(readableMap!!, readableMap2!!)
  }

  @ReactMethod
  fun logout() {
    bridge.logout()
  }

  @ReactMethod
  fun onAppRefresh() {
    bridge.onAppRefresh()
  }

  @ReactMethod
  @Throws(InterruptedException::class)
  fun setUploadFiles(readableArray: ReadableArray?) {
    bridge.setUploadFiles(readableArray!!)
  }

  @ReactMethod
  fun setManualUploadDeviceId(str: String?) {
    bridge.setManualUploadDeviceId(str!!)
  }

  @ReactMethod
  fun getAutoBackupFolders(promise: Promise?) {
    bridge.getAutoBackupFolders(promise!!)
  }

  @ReactMethod
  fun enableAutoBackupProgress(bool: Boolean) {
    bridge.enableAutoBackupProgress(bool)
  }

  @ReactMethod
  fun getBackupProgress(promise: Promise?) {
    bridge.getBackupProgress(promise!!)
  }

  @ReactMethod
  fun restartCameraRollBackup() {
    bridge.restartCameraRollBackup()
  }

  @ReactMethod
  fun setAutoBackupFolders(readableArray: ReadableArray?) {
    bridge.setAutoBackupFolders(readableArray!!)
  }

  @ReactMethod
  fun setAutoBackupDeviceId(str: String?, str2: String?) {
    bridge.setAutoBackupDeviceId(str!!, str2!!)
  }

  @ReactMethod
  fun toggleCameraRollBackup(bool: Boolean) {
    bridge.toggleCameraRollBackup(bool)
  }

  @ReactMethod
  fun toggleUseCellularDataForBackup(bool: Boolean) {
    bridge.toggleUseCellularDataForBackup(bool)
  }

  @ReactMethod
  fun setNotificationOptions(readableMap: ReadableMap?) {
    bridge.setNotificationOptions(readableMap!!)
  }

  @ReactMethod
  fun toggleSumoLogEnabled(bool: Boolean) {
    bridge.toggleSumoLogEnabled(bool)
  }

  companion object {
    /**
     * JavaScript finds this module under this name, as returned by getName.
     */
    private const val MODULE_NAME = "WDTransferManager"
  }
}
