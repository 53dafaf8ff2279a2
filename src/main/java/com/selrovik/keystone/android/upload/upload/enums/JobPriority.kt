/*
 * Priority numbers per kind of job: autobackup 100, manual 200, extension 300.
 */
package com.selrovik.keystone.android.upload.upload.enums

enum class JobPriority(val priority: Int) {
    AUTOBACKUP(100),
    MANUAL(200),
    MY_CLOUD_EXTENSION(300)
}
