package errors

/**
 * A device request that answered with an HTTP error: the status code, the message with the error
 * body, the URL and, for uploads, the request's metadata (reason) and thumbnail sizes (details).
 */
open class ApiException(
    val code: Int,
    message: String?,
    val url: String,
    val reason: String = "",
    val details: String = ""
) : Exception(message)

/** An upload stopped before it finished. */
class UploadAbortedException(message: String? = null) : Exception(message)
