/*
 * Bridges UploadItem to the UploadTask-based route lookup. A temporary task carries the item's
 * flags and credentials in, and the route fields that scheduleRouteUpdate fills are read back out
 * onto the item.
 */
package upload2

import com.selrovik.keystone.android.upload.model.UploadItem
import com.selrovik.keystone.android.upload.model.UploadTask

/**
 * Chooses the route for an upload of the job-queue engine as scheduleRouteUpdate does for an
 * UploadTask (auto backup for trashed items, the shared-folder lookup for uploaded ones), then
 * copies the device URL, type, API version, firmware and correlation id to the item.
 */
fun UploadRouteManager.scheduleRouteUpdate(item: UploadItem) {
    val task = UploadTask().setAutoUpload(item.isTrashed).setSharedFolderUpload(item.isUploaded)
        .setMyCloudExtensionUpload(item.isLocked).setDeviceId(item.deviceId).setAccessToken(item.accessToken)
    scheduleRouteUpdate(task)
    item.deviceUrl(task.deviceURL).deviceType(task.deviceType).deviceApiVersion(task.deviceApiVersion)
        .deviceFirmware(task.deviceFirmware)
    // A null corId leaves the item's own correlation id untouched.
    task.corId?.let { item.corId = it }
}
