// Stand-in for the editor SDK's Encoder (the SDK is not served): opens an export's output URI.
package ly.img.android.pesdk.backend.encoder

import android.net.Uri
import ly.img.android.AppContextHolder
import java.io.FileDescriptor
import java.io.OutputStream

object Encoder {
    @JvmStatic
    fun getFileDescriptor(uri: Uri): FileDescriptor? = AppContextHolder.context().contentResolver.openFileDescriptor(uri, "rw")?.fileDescriptor

    @JvmStatic
    fun createOutputStream(uri: Uri): OutputStream = AppContextHolder.context().contentResolver.openOutputStream(uri)!!
}
