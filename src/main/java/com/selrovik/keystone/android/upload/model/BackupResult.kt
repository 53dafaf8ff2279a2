package com.selrovik.keystone.android.upload.model

/** The counts of one camera scan, as the auto-backup cycle reads them. */
data class BackupResult(val skippedCount: Int, val totalCount: Int, val uploadedCount: Int, val imagesTotal: Int)
