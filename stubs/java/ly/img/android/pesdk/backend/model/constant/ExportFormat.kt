// Stand-in for the editor SDK's ExportFormat (the SDK is not served).
package ly.img.android.pesdk.backend.model.constant

enum class ExportFormat(val fileExtension: String, val mimeType: String) {
    AUTO("", ""), IMAGE_JPEG(".jpg", "image/jpeg"), IMAGE_PNG(".png", "image/png"), VIDEO_MP4(".mp4", "video/mp4")
}
