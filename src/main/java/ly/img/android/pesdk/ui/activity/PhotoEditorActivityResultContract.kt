/*
 * Launches the photo editor activity with a given settings list and turns the returned intent into
 * an editor result, for use with the AndroidX activity result API.
 */
package ly.img.android.pesdk.ui.activity

import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContract

import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

class PhotoEditorActivityResultContract : ActivityResultContract<SettingsList, EditorSDKResult>() {

    override fun createIntent(context: Context, input: SettingsList): Intent {
        val intent = Intent(context, PhotoEditorBuilder.activityClass)
        // The builder wraps this same intent object, so the settings are written into the intent
        // that is returned.
        PhotoEditorBuilder(intent).setSettingsList(input)
        return intent
    }

    override fun parseResult(resultCode: Int, intent: Intent?): EditorSDKResult {
        // The result code is not checked, and a null intent throws IllegalStateException.
        return EditorSDKResult(intent ?: error("Required value was null."))
    }
}
