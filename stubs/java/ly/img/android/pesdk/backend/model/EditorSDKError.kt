// Stand-in for the editor SDK's EditorSDKError (the SDK is not served).
package ly.img.android.pesdk.backend.model

data class EditorSDKError(val code: ErrorCode, val message: String) {
    enum class ErrorCode { UI_STATE_HANDLER_CALL_FAILED }
}
