@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package throwable.compat

import kotlin.internal.PlatformImplementations

open class SuppressionBridge : PlatformImplementations() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Throwable.addSuppressed is only available from API level 19, so older devices use the
        // base strategy.
        if (isApiLevelAtLeast(19)) {
            cause.addSuppressed(exception)
            return
        }

        super.addSuppressed(cause, exception)
    }

    // An unknown SDK level counts as new enough
    private fun isApiLevelAtLeast(level: Int): Boolean {
        val sdkVersion = SdkVersionHolder.sdkVersion
        return sdkVersion == null || sdkVersion >= level
    }

    /**
     * Kotlin initializes this object on first access, so the reflective lookup runs at most once.
     */
    private object SdkVersionHolder {
        // Android's SDK_INT read by reflection; null when missing or not positive
        val sdkVersion = try {
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
        } catch (_: Throwable) {
            null
        }?.takeIf { it > 0 }
    }
}
