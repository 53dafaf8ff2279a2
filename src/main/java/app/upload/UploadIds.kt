/*
 * These are aliases of String, so the compiler does not tell the ids apart.
 */
package app.upload

/** Ids the upload queues pass around: a file's task id, a folder id and a device id. */
typealias FileId = String
typealias FolderId = String
typealias DeviceId = String
