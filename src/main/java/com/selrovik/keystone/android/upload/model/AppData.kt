/*
 * Bundles the activity class, app name, icon resource id, pipHash and an optional
 * UploadResultCallback.
 */
package com.selrovik.keystone.android.upload.model

import app.backup.bridge.UploadResultCallback

data class AppData(
    val activity: Class<*>,
    val appName: String,
    val appIcon: Int,
    val pipHash: String,
    val localCache: UploadResultCallback?
)
