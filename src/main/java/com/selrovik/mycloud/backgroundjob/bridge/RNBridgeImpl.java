/*
 * Serves the IRNBridge calls from JavaScript by turning them into writes to BackupSettings, manual
 * upload jobs on ManualUploadManager, and starting, binding or stopping CameraScannerService. Most
 * methods copy only the present, non-null keys of a ReadableMap into stored settings and leave the
 * other settings as they are. The service reference and its connected flag are set only by the
 * mConnection callbacks after enableAutoBackup binds, and enableAutoBackup and logout read them to
 * stop scanning. Manual uploads are queued on a new background thread, so setUploadFiles returns
 * before any job exists.
 */
package com.selrovik.mycloud.backgroundjob.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.selrovik.mycloud.backgroundjob.IRNBridge;
import com.selrovik.mycloud.backgroundjob.ManualUploadObject;
import com.selrovik.mycloud.backgroundjob.analytics.AnalyticsUtil;
import com.selrovik.mycloud.backgroundjob.job.BackgroundJobManager;
import com.selrovik.mycloud.backgroundjob.model.BackupSettings;
import com.selrovik.mycloud.backgroundjob.notification.LocalNotification;
import com.selrovik.mycloud.backgroundjob.service.CameraScannerService;
import com.selrovik.mycloud.backgroundjob.upload.ManualUploadManager;
import com.selrovik.mycloud.backgroundjob.upload.NasType;
import com.selrovik.mycloud.backgroundjob.utils.Util;

import java.util.List;

import timber.log.Timber;

public class RNBridgeImpl implements IRNBridge {


  private Context mContext;
  private ManualUploadManager manualUploadManager;
  /**
   * Holds null until the bind started in enableAutoBackup completes, and again after a disconnect,
   * so every use checks it together with the flag.
   */
  private CameraScannerService mCameraScannerService;
  private boolean isScannerServiceConnected = false;

  public RNBridgeImpl(Context context){
    mContext = context;
    manualUploadManager = ManualUploadManager.getInstance(context);
  }

  @Override
  public void setUploadFiles(final List<ManualUploadObject> uploadObjects, final ReadableMap deviceInfo) {
    // A fresh thread runs for each call, so exceptions thrown while queuing never reach the
    // JavaScript caller.
    Thread addUploadThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // One session id and one correlation id are shared by every file in this batch. The batch
        // size goes with each job and with the analytics event.
        String sessionID = Util.getUUID();
        String corId = Util.getCorrelationId();
        //update the deviceInfo
        updateDeviceObject(deviceInfo, false);

        // The device-info update above writes only if no device info is stored yet. The manual
        // upload device id is then read from settings, not from deviceInfo.
        String deviceId = BackupSettings.getManualUploadDeviceId(mContext);
        NasType nasType = null;
        // A missing NASType key falls back to NasType.getDefault(). A present, non-null value is
        // parsed with NasType.fromString.
        String nas = deviceInfo.hasKey("NASType") ? deviceInfo.getString("NASType") : null;
        if(nas != null) {
          nasType = NasType.fromString(deviceInfo.getString("NASType"));
        } else {
          nasType = NasType.getDefault();
        }
        // An empty file URL or folder id makes setUploadFile throw. Items before the bad one stay
        // queued, the rest are skipped, and no analytics start event is sent. For example, if the
        // third of five items is bad, two jobs are queued.
        try {
        for (ManualUploadObject item : uploadObjects) {
          // The item's file id is passed into the taskId parameter and its file URL into the
          // fileId parameter.
          setUploadFile(deviceId, item.getFileId(), item.getFileUrl(), item.getFolderId(), corId, sessionID, uploadObjects.size(), item.isCamera(), nasType);
        }

        //Publish analytics
        AnalyticsUtil.sendAnalyticsLog(mContext, "ANDROID_M: UPLOAD_START", "Manual upload started", corId, sessionID, uploadObjects.size(), false, nasType);
        } catch (IllegalArgumentException e) {
          Timber.e(e, "Manual upload not queued");
        }

      }
    });

      addUploadThread.start();

  }

  /**
   * Rejects an empty fileId or folderId before anything is queued, then returns fileId unchanged.
   */
  private String setUploadFile(String deviceId, String taskId, String fileId, String folderId, String corId, String sessionID, int sessionCount, boolean isCameraUpload, NasType nasType){
    if (TextUtils.isEmpty(fileId) || TextUtils.isEmpty(folderId)) {
      throw new IllegalArgumentException("file id and target folder cannot be empty");
    }
    Timber.d("File: " + fileId + " Folder: " + folderId);
    manualUploadManager.addManualUploadJob(deviceId, taskId, fileId, folderId, corId, sessionID, sessionCount, isCameraUpload, nasType);
    return fileId;
  }

  @Override
  public void cancelAllManualUploads() {
    manualUploadManager.cancelAllUploads();
  }

  @Override
  public void cancelUploadFile(String jobId) {
    manualUploadManager.cancelManualUploadJob(jobId);
  }

  @Override
  public int getPendingManualUploadCount() {
    return manualUploadManager.getManualUploadPendingJobs();
  }

  /**
   * Both callbacks set or clear the service reference and the connected flag together.
   */
  private ServiceConnection mConnection = new ServiceConnection() {

    public void onServiceConnected(ComponentName className,
                                   IBinder binder) {
      Log.d("RNBridge", "onServiceConnected ");
      // The cast holds because the only bind in this class targets CameraScannerService.
      CameraScannerService.LocalBinder b = (CameraScannerService.LocalBinder) binder;
      mCameraScannerService = b.getService();
      isScannerServiceConnected = true;
    }

    public void onServiceDisconnected(ComponentName className) {
      mCameraScannerService = null;
      isScannerServiceConnected = false;
    }
  };

  @Override
  public void enableAutoBackup(boolean flag) {
    Log.d("RNBridge", "enableAutoBackup ");
    BackupSettings.setEnableAutoBackup(flag, mContext);
    //Send out Analytics log
    AnalyticsUtil.sendAnalyticsLogMessage(mContext, "ANDROID_A: UPLOAD_ENABLED", String.valueOf(flag), true);
    //intent to service to start or stop scanning.
    Intent intent = new Intent(mContext, CameraScannerService.class);
    // Enabling starts the service, so it keeps running apart from the binding, and binds only once
    // to get a reference for stopping scans later. Disabling stops scanning through that reference
    // if it is bound, stops the service and removes the notification.
    if(flag) {
      mContext.startService(intent);
      if(!isScannerServiceConnected)
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    } else {
      //Stop scanning for changes from camera directory if it is running already.
      if(isScannerServiceConnected && mCameraScannerService != null) {
        mCameraScannerService.stopCameraScanning();
      }
      //Stop the service itself.
      mContext.stopService(intent);
      LocalNotification.getInstance().removeNotification(mContext);
    }

  }

  @Override
  public void enableCellularBackup(boolean flag) {
    // The cellular flag is ignored while auto backup is off. When it is stored,
    // BackgroundJobManager re-applies the network settings.
    if(BackupSettings.isEnableAutoBackup(mContext)) {
      BackupSettings.setEnableCellularUpload(flag, mContext);
      BackgroundJobManager.getInstance(mContext).updateNetworkSettings(mContext);
      AnalyticsUtil.sendAnalyticsLogMessage(mContext, "ANDROID_A: ANDROID_A: CELLULAR_ENABLED", String.valueOf(flag), true);
    }
  }

  /**
   * On API 21 and above this always returns true. Below that it returns true only when Play
   * services report SUCCESS, and any exception counts as unsupported.
   */
  @Override
  public boolean isAutoBackupSupported() {
    //below Lollipop automatic backups need Google Play services
    if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
      try {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        if(result == ConnectionResult.SUCCESS)
          return true;
        else
          return false;
      }catch(Exception ex){
        return false;
      }
    }else {
      return true;
    }
  }

  @Override
  public void setNotificationOptions(ReadableMap map) {
    // Each key is stored only if it is present and not null. A missing or null key keeps whatever
    // value was stored before, and login follows the same rule.
    if(map.hasKey("notificationTitle") && !map.isNull("notificationTitle")){
      Log.d("RNBridge", "Notification Title - " + map.getString("notificationTitle"));
      BackupSettings.setNotificationTitleName(map.getString("notificationTitle"), mContext);
    }
    if(map.hasKey("notificationText") && !map.isNull("notificationText")){
      Log.d("RNBridge", "Notification Text - " + map.getString("notificationText"));
      BackupSettings.setNotificationText(map.getString("notificationText"), mContext);
    }
    if(map.hasKey("notificationCompletedText") && !map.isNull("notificationCompletedText")){
      Log.d("RNBridge", "Notification Completed Text - " + map.getString("notificationCompletedText"));
      BackupSettings.setNotificationCompletedText(map.getString("notificationCompletedText"), mContext);
    }
    if(map.hasKey("notificationFirstCompletedTitle") && !map.isNull("notificationFirstCompletedTitle")){
      Log.d("RNBridge", "Notification First Time Completed Title - " + map.getString("notificationFirstCompletedTitle"));
      BackupSettings.setNotificationFirstCompletedTitle(map.getString("notificationFirstCompletedTitle"), mContext);
    }
    if(map.hasKey("notificationFirstCompletedText") && !map.isNull("notificationFirstCompletedText")){
      Log.d("RNBridge", "Notification First Time Completed Text - " + map.getString("notificationFirstCompletedText"));
      BackupSettings.setNotificationFirstCompletedText(map.getString("notificationFirstCompletedText"), mContext);
    }
    if(map.hasKey("notificationInterruptedTitle") && !map.isNull("notificationInterruptedTitle")){
      Log.d("RNBridge", "Notification Interrupted Title - " + map.getString("notificationInterruptedTitle"));
      BackupSettings.setNotificationInterruptedTitle(map.getString("notificationInterruptedTitle"), mContext);
    }
    if(map.hasKey("notificationInterruptedText") && !map.isNull("notificationInterruptedText")){
      Log.d("RNBridge", "Notification Interrupted Text - " + map.getString("notificationInterruptedText"));
      BackupSettings.setNotificationInterruptedText(map.getString("notificationInterruptedText"), mContext);
    }

  }

  @Override
  public void login(ReadableMap map, ReadableMap deviceInfo) {
    if(map.hasKey("authUrl") && !map.isNull("authUrl")){
      Log.d("RNBridge", "authUrl - " + map.getString("authUrl"));
      BackupSettings.setAuthUrl(map.getString("authUrl"), mContext);
    }
    if(map.hasKey("clientId") && !map.isNull("clientId")){
      Log.d("RNBridge", "clientId - " + map.getString("clientId"));
      BackupSettings.setClientId(map.getString("clientId"), mContext);
    }
    // Only the presence of the refresh token is logged, not its value.
    if(map.hasKey("refreshToken") && !map.isNull("refreshToken")){
      Log.d("RNBridge", "refreshToken - set");
      BackupSettings.setRefreshToken(map.getString("refreshToken"), mContext);
    }
    if(map.hasKey("userID") && !map.isNull("userID")){
      Log.d("RNBridge", "userID - " + map.getString("userID"));
      BackupSettings.setUserId(map.getString("userID"), mContext);
    }
    if(map.hasKey("deviceServiceUrl") && !map.isNull("deviceServiceUrl")){
      Log.d("RNBridge", "deviceServiceUrl - " + map.getString("deviceServiceUrl"));
      BackupSettings.setDeviceServiceURL(map.getString("deviceServiceUrl"), mContext);
    }
    // Passing true forces an overwrite of the stored device fields even when they are already set.
    if(deviceInfo != null) {
      Log.d("RNBridge", "deviceInfo");
      updateDeviceObject(deviceInfo, true);
    }
  }

  @Override
  public void setPipInfo(ReadableMap map) {
    if(map.hasKey("pipHash") && !map.isNull("pipHash")){
      Log.d("RNBridge", "pipHash Text - set");
      BackupSettings.setPipHashSalt(map.getString("pipHash"), mContext);
    }
  }

  @Override
  public void toggleSumoLogEnabled(Boolean isEnabled) {
    Log.d("RNBridge", "toggleSumoLogEnabled - " + isEnabled);
    BackupSettings.setSumoLogEnabled(isEnabled, mContext);
  }

  @Override
  public void setAutoBackupDeviceId(String autobackupDeviceId) {
    Log.d("RNBridge", "setAutoBackupDeviceId - " + autobackupDeviceId);
    // The previous id is read before it is overwritten, so the change check below compares against
    // the old value.
    String deviceId = BackupSettings.getAutoBackupDeviceId(mContext);
    BackupSettings.setAutoBackupDeviceId(autobackupDeviceId, mContext);
    // Routes are reset on every call. The service restart happens only when auto backup is on and
    // the id differs ignoring case. Going from "abc" to "ABC" restarts nothing, while a previously
    // null id always counts as changed.
    Util.resetAutoBackupRoutes(mContext);
    //if auto backup enabled then restart service
    if(BackupSettings.isEnableAutoBackup(mContext) && !autobackupDeviceId.equalsIgnoreCase(deviceId)){
      //update the deviceId
      BackupSettings.setAutoBackupDeviceId(autobackupDeviceId, mContext);
      //intent to service to start or stop scanning.
      Intent intent = new Intent(mContext, CameraScannerService.class);
      // These extras ask the already-started service to restart auto backup, cancel uploads and
      // reset routes in one start command.
      intent.putExtra("RESTART_AUTOBACKUP", true);
      intent.putExtra("CANCEL_UPLOADS", true);
      intent.putExtra("RESET_ROUTES", true);
      mContext.startService(intent);
    }

  }

  @Override
  public void setManualUploadDeviceId(String manualUploadDeviceId) {
    Log.d("RNBridge", "setManualUploadDeviceId - " + manualUploadDeviceId);
    BackupSettings.setManualUploadDeviceId(manualUploadDeviceId, mContext);
    // Manual upload routes are reset after the new id is stored.
    Util.resetManualUploadRoutes(mContext);
  }

  @Override
  public boolean isAutoBackupCompleted() {
    //past auto backup started and completed
    return BackupSettings.getAutoBackupFirstTimeCompleted(mContext);
  }

  @Override
  public boolean isAutoBackupInterrupted() {
    return BackupSettings.getAutoBackupInterrupted(mContext);
  }

  @Override
  public void logout() {
    Timber.d("inside logout");
    // Logout clears credentials, device ids, the pip hash salt and the backup flags to empty
    // strings or false, and resets both route sets. It stops scanning only if the service is
    // bound, and it neither stops nor unbinds the service.
    BackupSettings.setEnableAutoBackup(false, mContext);
    BackupSettings.setAuthUrl("", mContext);
    BackupSettings.setClientId("", mContext);
    BackupSettings.setRefreshToken("", mContext);
    BackupSettings.setUserId("", mContext);
    BackupSettings.setDeviceServiceURL("", mContext);
    BackupSettings.setEnableCellularUpload(false, mContext);
    BackupSettings.setUserId("", mContext);
    Util.resetAutoBackupRoutes(mContext);
    Util.resetManualUploadRoutes(mContext);
    BackupSettings.setPipHashSalt("", mContext);
    BackupSettings.setAutoBackupDeviceId("", mContext);
    BackupSettings.setManualUploadDeviceId("", mContext);
    BackupSettings.setAutoBackupInterrupted(false, mContext);
    BackupSettings.setAutoBackupFirstTimeCompleted(false, mContext);

    if(isScannerServiceConnected && mCameraScannerService != null) {
      mCameraScannerService.stopCameraScanning();
    }
  }

  /**
   * With isForceUpdate false, nothing is written once device info exists, which is how
   * setUploadFiles calls it. login passes true.
   */
  private void updateDeviceObject(ReadableMap map, boolean isForceUpdate) {
    if(!BackupSettings.isDeviceInfoSet(mContext) || isForceUpdate) {
      Log.d("RNBridge", "deviceInfo force update");
      if (map.hasKey("uniqueId") && !map.isNull("uniqueId")) {
        Log.d("RNBridge", "uniqueId - " + map.getString("uniqueId"));
        BackupSettings.setDeviceIdentifier(map.getString("uniqueId"), mContext);
      }
      if (map.hasKey("manufacturer") && !map.isNull("manufacturer")) {
        Log.d("RNBridge", "manufacturer - " + map.getString("manufacturer"));
        BackupSettings.setManufacturer(map.getString("manufacturer"), mContext);
      }
      if (map.hasKey("model") && !map.isNull("model")) {
        Log.d("RNBridge", "model - " + map.getString("model"));
        BackupSettings.setDeviceModel(map.getString("model"), mContext);
      }
      if (map.hasKey("deviceOs") && !map.isNull("deviceOs")) {
        Log.d("RNBridge", "deviceOs - " + map.getString("deviceOs"));
        BackupSettings.setDeviceOs(map.getString("deviceOs"), mContext);
      }
      if (map.hasKey("systemVersion") && !map.isNull("systemVersion")) {
        Log.d("RNBridge", "systemVersion - " + map.getString("systemVersion"));
        BackupSettings.setSystemVersion(map.getString("systemVersion"), mContext);
      }
      if (map.hasKey("buildNumber") && !map.isNull("buildNumber")) {
        // buildNumber is read with getInt, so the map must hold a number. It is stored as text,
        // for example 512 becomes "512".
        Log.d("RNBridge", "buildNumber - " + map.getInt("buildNumber"));
        BackupSettings.setAppBuild(String.valueOf(map.getInt("buildNumber")), mContext);
      }
      if (map.hasKey("appVersion") && !map.isNull("appVersion")) {
        Log.d("RNBridge", "appVersion - " + map.getString("appVersion"));
        BackupSettings.setAppVersion(map.getString("appVersion"), mContext);
      }
    }
  }

}
