/*
 * Lets the AndroidX activity result API launch the camera preview: the input settings list is put
 * into an intent prepared by CameraPreviewBuilder, and a returned intent becomes an
 * EditorSDKResult.
 */
package ly.img.android.pesdk.ui.activity

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import ly.img.android.pesdk.PhotoEditorSettingsList
import ly.img.android.pesdk.backend.model.EditorSDKResult

class CameraPreviewActivityResultContract : ActivityResultContract<PhotoEditorSettingsList, EditorSDKResult?>() {

  override fun createIntent(context: Context, input: PhotoEditorSettingsList): Intent {
    return Intent(context, CameraPreviewBuilder.activityClass).also {
      CameraPreviewBuilder(it).setSettingsList(input)
    }
  }

  override fun parseResult(resultCode: Int, intent: Intent?): EditorSDKResult? {
    // The result code is not checked, so only a null intent yields null.
    return intent?.let { EditorSDKResult(intent = it) }
  }
}
