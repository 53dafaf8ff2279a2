// Stand-in for the editor SDK's SaveSettings (the SDK is not served): where and how the editor
// writes its result.
package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class SaveSettings : ImglySettings() {
    var outputMode: OutputMode by ValueImp(OutputMode.EXPORT_IF_NECESSARY)
    var outputType: OutputType by ValueImp(OutputType.TEMP)
    var outputUri: Uri? by ValueImp(null)
    var outputFolder: String? by ValueImp(null)
    var outputName: String? by ValueImp(null)
    var exportFormat: ExportFormat by ValueImp(ExportFormat.AUTO)

    fun setOutputMode(outputMode: OutputMode): SaveSettings {
        this.outputMode = outputMode
        return this
    }

    fun setOutputToUri(uri: Uri): SaveSettings {
        outputUri = uri
        outputType = OutputType.USER_URI
        return this
    }

    companion object {
        /** A name safe for a file: characters a path can't hold become '_'. */
        @JvmStatic
        fun convertFileName(name: String) = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    }
}
