/*
 * An upload reads isCancelled to find out that its job was stopped.
 */
package app.upload

/**
 * Lets an upload in progress see that its job was stopped.
 */
interface UploadCallback {
    val isCancelled: Boolean
}
