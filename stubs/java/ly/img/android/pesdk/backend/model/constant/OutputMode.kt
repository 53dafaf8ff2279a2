// Stand-in for the editor SDK's OutputMode (the SDK is not served).
package ly.img.android.pesdk.backend.model.constant

enum class OutputMode { EXPORT_IF_NECESSARY, EXPORT_ALWAYS, EXPORT_ONLY_SETTINGS_LIST }
