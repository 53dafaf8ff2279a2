// Stand-in for the editor SDK's SemVersion (the SDK is not served): a major.minor.patch version.
package ly.img.android.pesdk.backend.model.config

import java.text.ParseException

class SemVersion(val major: Int, val minor: Int, val patch: Int) {
    companion object {
        @JvmStatic
        fun parse(version: String): SemVersion {
            val parts = version.split('.').map { it.toIntOrNull() ?: throw ParseException(version, 0) }
            if (parts.size != 3) throw ParseException(version, 0)
            return SemVersion(parts[0], parts[1], parts[2])
        }
    }
}
