/*
 * Exceptions that the upload code throws and RetryUtils sorts. RetryUtils decides a RouteException
 * by its HTTP code. InvalidFileException and UploadException end an upload without a retry, and
 * other types are handled as generic failures.
 */
package app.upload.error

import java.io.IOException

/**
 * A device or sign-in request that answered with an HTTP error: the status code, the message with
 * the error body, the URL and, for uploads, the request header and extra detail.
 */
open class RouteException(
    code: Int,
    message: String?,
    val url: String? = null,
    val header: String? = null,
    val details: String? = null
) : HttpStatusException2(code, message)

/**
 * HttpStatusException is only another name for RouteException, so catching either one catches
 * both.
 */
typealias HttpStatusException = RouteException

/** No route (local, port forward or relay) reaches the device. */
class RouteNotFoundException : Exception("No route to the device")

/** The automatic-backup folder on the device was not found and could not be created. */
class FolderNotFoundException : Exception("Upload folder not found")

/** A local file could not be read for upload. */
class InvalidFileException(message: String?) : IOException(message)

/** Writing an upload request body failed. */
class WriteException(message: String?) : IOException(message)

/** A local file cannot be uploaded (missing or empty). */
class UploadException(message: String?) : Exception(message)
