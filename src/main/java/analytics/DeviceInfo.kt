package analytics

/**
 * The app and phone an analytics message comes from.
 */
data class DeviceInfo(
    val version: String?,
    val build: String?,
    val id: String?,
    val os: String?,
    val model: String?,
    val manufacturer: String?,
    val systemVersion: String?,
    val memory: String,
    val battery: String
)
