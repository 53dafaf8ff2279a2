/*
 * Declares the operations WDTransferManagerModule hands to the upload and backup engine: queuing
 * and cancelling manual uploads, login and logout, device ids, notification options, pip info, and
 * the auto-backup switches and status flags.
 */
package com.selrovik.mycloud.backgroundjob;

import com.facebook.react.bridge.ReadableMap;

import java.util.List;

public interface IRNBridge {
    void setUploadFiles(List<ManualUploadObject> fileDetails, ReadableMap deviceInfo);
    void cancelAllManualUploads();
    void cancelUploadFile(String fileId);
    /**
     * Answered synchronously, and the module resolves a promise with the result.
     */
    int getPendingManualUploadCount();

    void toggleSumoLogEnabled(Boolean enabled);

    void setAutoBackupDeviceId(String deviceId);
    void setManualUploadDeviceId(String deviceId);

    void setNotificationOptions(ReadableMap options);
    void login(ReadableMap auth, ReadableMap deviceInfo);
    void logout();

    void enableAutoBackup(boolean enable);
    void enableCellularBackup(boolean enable);
    boolean isAutoBackupSupported();
    boolean isAutoBackupCompleted();
    boolean isAutoBackupInterrupted();

  void setPipInfo(ReadableMap map);
}
