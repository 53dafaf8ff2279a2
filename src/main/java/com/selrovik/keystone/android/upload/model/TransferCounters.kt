/*
 * Holds upload progress values: uploaded, skipped and total item counts and a byte total, each
 * writable only through its setter, plus a done flag that has a public setter and no chaining
 * form.
 */
package com.selrovik.keystone.android.upload.model

/** Transfer counters; the count and byte setters return this instance for chaining. */
class TransferCounters {
    var uploadedCount: Int = 0
        private set
    var skippedCount: Int = 0
        private set
    var totalCount: Int = 0
        private set
    var bytes: Long = 0L
        private set
    var done: Boolean = false

    fun uploadedCount(uploadedCount: Int): TransferCounters {
        this.uploadedCount = uploadedCount
        return this
    }

    fun skippedCount(skippedCount: Int): TransferCounters {
        this.skippedCount = skippedCount
        return this
    }

    /**
     * Stored as given; nothing keeps uploaded plus skipped within totalCount.
     */
    fun totalCount(totalCount: Int): TransferCounters {
        this.totalCount = totalCount
        return this
    }

    fun bytes(bytes: Long): TransferCounters {
        this.bytes = bytes
        return this
    }
}
