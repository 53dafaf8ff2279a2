/*
 * Turns the outcome of one finished upload into an "UploadProgress" event for the React Native
 * side and hands it to WDTransferManagerModule.sendEvent. Every value in the event map is written
 * as a string, numbers included.
 */
package com.selrovik.mycloud.backgroundjob.bridge;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.selrovik.mycloud.backgroundjob.WDTransferManagerModule;
import com.selrovik.mycloud.backgroundjob.upload.UploadParams;

public class RNBridgeEventHandler {

  private static final String EVENT_NAME = "UploadProgress";
  private static final String EVENT_ID_KEY = "id";
  private static final String EVENT_COUNT_KEY = "uploadsCounter";
  private static final String EVENT_TYPE_KEY = "type";
  private static final String EVENT_MESSAGE_KEY = "messageCode";
  private static final String STATUS_COMPLETE = "COMPLETE";
  private static final String STATUS_AUTO_BACKUP_COMPLETE = "AutoBackupComplete";
  private static final String STATUS_UPLOAD_COMPLETE = "UploadComplete";
  private static final String STATUS_ERROR = "ERROR";

  /**
   * pendingCount is sent as text in uploadsCounter. On success the type is COMPLETE and
   * messageCode says whether it was auto backup or a manual upload. On failure the type is ERROR
   * and messageCode holds the upload's response code as text, so a 401 arrives as "401".
   */
  public static void sendUploadEventToRN(boolean isAutoBackup, boolean isSuccess, UploadParams uploadParams, int pendingCount){
    WritableMap info = Arguments.createMap();
    info.putString(EVENT_ID_KEY, uploadParams.getTaskId());
    info.putString(EVENT_COUNT_KEY, String.valueOf(pendingCount));
    if(isSuccess) {
      info.putString(EVENT_TYPE_KEY, STATUS_COMPLETE);
      info.putString(EVENT_MESSAGE_KEY, isAutoBackup ? STATUS_AUTO_BACKUP_COMPLETE : STATUS_UPLOAD_COMPLETE);
    }
    else {
      int responseCode = uploadParams.getResponseCode();
      info.putString(EVENT_TYPE_KEY, STATUS_ERROR);
      info.putString(EVENT_MESSAGE_KEY, String.valueOf(responseCode));
    }
    WDTransferManagerModule.sendEvent(EVENT_NAME, info);
  }
 }
