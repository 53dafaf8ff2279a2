/*
 * Fixed message keys for file uploads, auth token refresh, auto-backup progress and timing,
 * transfer statistics and errors, and scan and import failures.
 */
package com.selrovik.keystone.android.upload.analytics

enum class SumoLogicMessage {
    RCT_UPLOAD_FILES,
    AUTH_TOKEN_REFRESH_START,
    AUTH_TOKEN_REFRESH_COMPLETE,
    AUTH_TOKEN_REFRESH_COMPLETE_ERROR,
    AUTO_BACKUP_START,
    AUTO_BACKUP_RESET,
    AUTO_BACKUP_COMPLETE,
    AUTOBACKUP_PREPARING_COMPLETED,
    AUTO_BACKUP_TIMER,
    TRANSFER_STATISTIC,
    TRANSFER_ERRORS,
    SCAN_FOLDERS_ERROR,
    IMPORT_PREPARING_ERROR,
}
