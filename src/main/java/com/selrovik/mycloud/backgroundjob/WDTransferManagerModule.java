/*
 * Exposes upload and backup controls to JavaScript under the module name WDTransferManager and
 * forwards each call to an IRNBridge, which does the actual work. Most methods log a line and
 * delegate one-to-one, sometimes under a different name, and the query methods resolve a Promise
 * with the bridge's answer. setUploadFiles first converts the JavaScript array into
 * ManualUploadObject items. The static sendEvent pushes events the other way, from native code to
 * JavaScript listeners, through the context of the last module that was built.
 */
package com.selrovik.mycloud.backgroundjob;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.selrovik.mycloud.backgroundjob.bridge.RNBridgeImpl;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class WDTransferManagerModule extends ReactContextBaseJavaModule {

    /**
     * Static so that sendEvent can run without a module instance. Each new module replaces it, and
     * while it is null sendEvent drops events.
     */
    private static ReactApplicationContext reactContext = null;
    private IRNBridge bridge;

    public WDTransferManagerModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        // One bridge per module instance; every delegating method below depends on it being set
        // here.
        bridge= new RNBridgeImpl(context);
    }

    @Override
    public String getName() {
        // JavaScript finds this module by this name, and the name also serves as the log tag.
        return "WDTransferManager";
    }

    @ReactMethod
    public void setUploadFiles(ReadableArray urls, ReadableMap deviceInfo) {
        Log.d(getName(), "inside setUploadFiles: ");
        // A null array forwards nothing, while an array with no map entries still forwards an
        // empty list.
        if(urls != null) {
            List<ManualUploadObject> uploadFiles = new ArrayList<>();
            for(int i=0; i < urls.size();i++){
                ReadableType type = urls.getType(i);
                // Entries that are not maps are skipped without error; for example, [map, "x",
                // map] yields two upload objects.
                if (type == ReadableType.Map){
                    ReadableMap uploadObj = urls.getMap(i);
                    // The JavaScript key fileUri feeds fileUrl, and a missing isCamera key gives
                    // false instead of failing.
                    ManualUploadObject manualUploadObject = new ManualUploadObject()
                      .setFileId(uploadObj.getString("fileId"))
                      .setFileUrl(uploadObj.getString("fileUri"))
                      .setFolderId(uploadObj.getString("folderId"))
                      .setCamera(uploadObj.hasKey("isCamera") && uploadObj.getBoolean("isCamera"));
                    uploadFiles.add(manualUploadObject);
                }
            }
            bridge.setUploadFiles(uploadFiles, deviceInfo);
        }
    }

    @ReactMethod
    public void cancelAllUploads() {
        Log.d(getName(), "inside cancelAllUploads: ");
        bridge.cancelAllManualUploads();
    }

    @ReactMethod
    public void cancelUploadFile(String fileId) {
        Log.d(getName(), "inside cancelUploadFile: " + fileId);
        bridge.cancelUploadFile(fileId);
    }

    @ReactMethod
    public void getPendingUploads(Promise promise) {
        Log.d(getName(), "inside getPendingManualUploadCount");
        // Resolves with the pending count as a number.
        promise.resolve(bridge.getPendingManualUploadCount());
    }

    @ReactMethod
    public void toggleCameraRollBackup(boolean enable) {
        Log.d(getName(), "inside toggleCameraRollBackup: " + enable);
        // JavaScript's camera roll toggle drives the bridge's auto backup switch.
        bridge.enableAutoBackup(enable);
    }

    @ReactMethod
    public void toggleUseCellularDataForBackup(boolean enable) {
        Log.d(getName(), "inside toggleUseCellularDataForBackup: " + enable);
        bridge.enableCellularBackup(enable);
    }

    @ReactMethod
    public void cancelTransfer(String transerId) {
        Log.d(getName(), "inside cancelTransfer: " + transerId);
    }

    @ReactMethod
    public void setDeviceUrl(String url) {
        Log.d(getName(), "inside setDeviceUrl: " + url);
    }

    @ReactMethod
    public boolean isAutoBackupSupported() {
        Log.d(getName(), "isAutoBackupSupported ");
        return bridge.isAutoBackupSupported();
    }

    @ReactMethod
    public void setNotificationOptions(ReadableMap options) {
        Log.d(getName(), "Readble Map" + options);
        bridge.setNotificationOptions(options);
    }

    @ReactMethod
    public void login(ReadableMap auth, ReadableMap deviceInfo) {
        Log.d(getName(), "login");
        bridge.login(auth, deviceInfo);
    }

    @ReactMethod
    public void logout() {
        Log.d(getName(), "logout");
        bridge.logout();
    }

    @ReactMethod
    public void setPipInfo(ReadableMap pifInfoMap)
    {
        Log.d(getName(), "setPipInfo");
        bridge.setPipInfo(pifInfoMap);
    }

    @ReactMethod
    public void toggleSumoLogEnabled(boolean isEnabled) {
        Log.d(getName(), "toggleSumoLogEnabled");
        bridge.toggleSumoLogEnabled(isEnabled);
    }

    @ReactMethod
    public void setAutoBackupDeviceId(String deviceId) {
        Log.d(getName(), "inside setAutoBackupDeviceId: " + deviceId);
        bridge.setAutoBackupDeviceId(deviceId);
    }

    @ReactMethod
    public void setManualUploadDeviceId(String deviceId) {
        Log.d(getName(), "inside setManualUploadDeviceId: " + deviceId);
        bridge.setManualUploadDeviceId(deviceId);
    }

    @ReactMethod
    public void getAutoBackupCompletedFlag(Promise promise) {
        Log.d(getName(), "getAutoBackupCompletedFlag ");
        // Resolves with a boolean flag; the interrupted-flag method below works the same way.
        promise.resolve(bridge.isAutoBackupCompleted());
    }

    @ReactMethod
    public void getAutoBackupInterruptedFlag(Promise promise) {
        Log.d(getName(), "getAutoBackupInterruptedFlag ");
        promise.resolve(bridge.isAutoBackupInterrupted());
    }


    /**
     * Emits through RCTDeviceEventEmitter so that JavaScript listeners registered for eventName
     * receive params. With no context yet the event is dropped, and an emit failure is logged
     * rather than thrown.
     */
    public static void sendEvent(String eventName, WritableMap params) {
        if (reactContext != null) {
            try {
                reactContext
                  .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit(eventName, params);
            } catch (Exception e) {
                Log.e("WDTransferManager", "React sendEvent exception "  + e.getMessage());
            }
        }
    }
}
