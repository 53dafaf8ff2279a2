/*
 * Names of Intent extras; AutoBackupService checks for each by its name string.
 */
package com.selrovik.keystone.android.upload.upload.enums

enum class AutoBackupServiceExtra {
    RESTART_AUTOBACKUP,
    CANCEL_UPLOADS,
    CURRENT_DEVICE_ID,
    RESET_ROUTES,
    GET_CAMERA_ITEMS,
    STOP_AUTOBACKUP,
    RESTORE_AUTOBACKUP
}
