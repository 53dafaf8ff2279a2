/*
 * States an upload item can be in, from preparing through hashing to uploading.
 */
package com.selrovik.keystone.android.upload.model

enum class UploadItemStatus {
    PREPARING,
    WAITING,
    PENDING,
    HASHING,
    HASHED,
    UPLOADING
}
