package analytics

/**
 * The file an analytics message is about: name, MIME type, URI, size and group (folder), and the
 * task's retry count.
 */
class FileInfo(
    val name: String? = null,
    val type: String? = null,
    val uri: String? = null,
    val size: Long = 0,
    val folder: String? = null
) {
    var retries = 0
}
