package app.upload.error

/**
 * Keeps the HTTP status code alongside the message passed to Exception.
 */
open class HttpStatusException2 /**
 * Constructs a new HttpException with the current stack trace, current message and code
 *
 * @param code http error code
 * @param message The detail message (which is saved for later retrieval
 * by the [.getMessage] method)
 */
    (
    val code: Int, message: String?
) : Exception(message) {
    companion object
}
