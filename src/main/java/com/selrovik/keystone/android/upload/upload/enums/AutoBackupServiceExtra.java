/*
 * Defines eight constants with ordinals 0 to 7 in declaration order, so reordering them changes
 * ordinal().
 */
package com.selrovik.keystone.android.upload.upload.enums;

public enum AutoBackupServiceExtra {
    START_AUTOBACKUP,
    RESTART_AUTOBACKUP,
    CANCEL_UPLOADS,
    CURRENT_DEVICE_ID,
    RESET_ROUTES,
    GET_CAMERA_ITEMS,
    STOP_AUTOBACKUP,
    RESTORE_AUTOBACKUP;
}
