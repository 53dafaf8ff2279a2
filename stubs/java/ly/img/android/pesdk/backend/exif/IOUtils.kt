// Stand-in for the editor SDK's IOUtils (the SDK is not served).
package ly.img.android.pesdk.backend.exif

import java.io.InputStream
import java.io.OutputStream

object IOUtils {
    @JvmStatic
    fun copy(input: InputStream, output: OutputStream) = input.copyTo(output)
}
