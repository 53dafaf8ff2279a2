/*
 * Opens the photo editor on a local image file, writes its export into a new MediaStore image
 * entry, and reports the outcome to JavaScript as events. present builds the editor settings,
 * creates the output row through getOutputUri and starts the editor activity.
 * EditorActivityListener then receives the activity result and either finalizes or deletes that
 * same row. The output URI and the ContentValues used to create it live on the module and link one
 * present call to the result that follows; a second present before that result replaces them.
 */
package com.solreno.wdt.pesdk

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.util.Locale

import ly.img.android.pesdk.PhotoEditorSettingsList
import ly.img.android.pesdk.assets.filter.basic.FilterPackBasic
import ly.img.android.pesdk.assets.font.basic.FontPackBasic
import ly.img.android.pesdk.assets.frame.basic.FramePackBasic
import ly.img.android.pesdk.assets.overlay.basic.OverlayPackBasic
import ly.img.android.pesdk.assets.sticker.emoticons.StickerPackEmoticons
import ly.img.android.pesdk.assets.sticker.shapes.StickerPackShapes
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.ui.activity.PhotoEditorBuilder
import ly.img.android.pesdk.ui.model.state.UiConfigFilter
import ly.img.android.pesdk.ui.model.state.UiConfigFrame
import ly.img.android.pesdk.ui.model.state.UiConfigOverlay
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.model.state.UiConfigText
import ly.img.android.pesdk.ui.panels.item.PersonalStickerAddItem

class PESDKModule(val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Set by present before the editor starts and read back by the result listener; it holds only
     * the most recent entry.
     */
    private var outputUri:Uri? = null
    /**
     * Reused for every insert and for the later pending-flag update, so columns put by earlier
     * calls stay here until overwritten.
     */
    private val outputValues = ContentValues()

    companion object {
        // Request code passed to startActivityForResult; onActivityResult ignores results that
        // carry any other code.
        private val PESDK_EDITOR_RESULT: Int = 1
        private val PHOTO_EDITOR_DID_SAVE: String = "PhotoEditorDidSave"
        private val PHOTO_EDITOR_DID_CANCEL: String = "PhotoEditorDidCancel"
        private val PHOTO_EDITOR_OUTPUT_FOLDER: String = "PhotoEditor"
    }

    init {
        // Registered once per module instance so that editor results reach this module through the
        // React context.
        reactContext.addActivityEventListener(EditorActivityListener())
    }

    /**
     * Expects extension to include its leading dot, since it is appended straight to fileName. For
     * "photo" and ".PNG" the title becomes "photo.PNG" and the MIME lookup uses "png", giving
     * image/png. Returns null when the insert fails.
     */
    private fun getOutputUri(fileName: String, extension: String): Uri? {
        outputValues.put(MediaStore.MediaColumns.TITLE, fileName + extension)
        outputValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + extension)
        outputValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)

        // An empty extension skips the lookup and an unknown one yields null; in both cases this
        // call puts no MIME_TYPE.
        val ext = if (extension.length > 0) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).lowercase(Locale.ENGLISH))
        } else {
            null
        }

        if (ext != null && ext.length > 0) {
            outputValues.put(MediaStore.MediaColumns.MIME_TYPE, ext)
        }

        // From Android 10 the entry is placed by relative path under DCIM. Older versions need an
        // absolute file path in DATA and an existing folder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            outputValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/$PHOTO_EDITOR_OUTPUT_FOLDER")
            //capture time in milliseconds
            outputValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
            //keep the entry pending until the editor has saved into it
            outputValues.put(MediaStore.MediaColumns.IS_PENDING, true)
        } else {
            val outputFolder: String = Environment.getExternalStorageDirectory().absolutePath + "/DCIM/$PHOTO_EDITOR_OUTPUT_FOLDER/"
            val outputFile = File(outputFolder)
            if (!outputFile.exists()) { //create the output folder
                // mkdir creates only the PhotoEditor folder itself, so DCIM must already exist.
                outputFile.mkdir()
            }
            outputValues.put(MediaStore.MediaColumns.DATA, outputFolder + fileName + extension)
        }

        val uri:Uri? = reactContext.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, outputValues)

        return uri
    }

    /**
     * image is a filesystem path, not a URI string. The promise resolves as soon as the editor is
     * launched, or rejects if no output entry could be created. The save or cancel outcome arrives
     * later as a PhotoEditorDidSave or PhotoEditorDidCancel event.
     */
    @ReactMethod
    fun present(image:String, fileName:String, extension:String, promise:Promise) {
        val activity: Activity? = currentActivity
        if (activity != null) {
            val settingsList: PhotoEditorSettingsList = PhotoEditorSettingsList()

            // Filters
            val filter: UiConfigFilter = (settingsList.getSettingsModel(UiConfigFilter::class.java) as UiConfigFilter)
            // use the predefined filters
            filter.setFilterList(FilterPackBasic.getFilterPack())

            // Text
            val text: UiConfigText = (settingsList.getSettingsModel(UiConfigText::class.java) as UiConfigText)
            // use the predefined text fonts
            text.setFontList(FontPackBasic.getFontPack())

            // Frame
            val frame: UiConfigFrame = (settingsList.getSettingsModel(UiConfigFrame::class.java) as UiConfigFrame)
            // use the predefined frames
            frame.setFrameList(FramePackBasic.getFramePack())

            // Overlay
            val overlay: UiConfigOverlay = (settingsList.getSettingsModel(UiConfigOverlay::class.java) as UiConfigOverlay)
            // use the predefined overlays
            overlay.setOverlayList(OverlayPackBasic.getOverlayPack())


            // Sticker
            val sticker: UiConfigSticker = (settingsList.getSettingsModel(UiConfigSticker::class.java) as UiConfigSticker)
            // use the predefined stickers
            sticker.setStickerLists(
                PersonalStickerAddItem(),
                StickerPackEmoticons.getStickerCategory(),
                StickerPackShapes.getStickerCategory()
            )

            //Define input image
            val load = settingsList.getSettingsModel(LoadSettings::class.java)
            load.setSource(Uri.fromFile(File(image)));

            //Define save settings
            val save: PhotoEditorSaveSettings = (settingsList.getSettingsModel(PhotoEditorSaveSettings::class.java) as PhotoEditorSaveSettings)

            // Must run before the activity starts, because the listener dereferences outputUri
            // when the result comes back.
            outputUri = getOutputUri(fileName, extension)

            if ( outputUri == null ){
                promise.reject("0", "outputUri is null")

                return;
            }

            save.setOutputToUri(outputUri!!)
            save.setOutputMode(OutputMode.EXPORT_ALWAYS)

            //Start the PhotoEditor
            val photoEditor: PhotoEditorBuilder = PhotoEditorBuilder(activity).setSettingsList(settingsList);
            photoEditor.startActivityForResult(activity, PESDK_EDITOR_RESULT);

            promise.resolve(null);
        }
    }

    override fun getName(): String {
        return "PESDK"
    }

    /**
     * Works on the module's own fields, so it finalizes or removes whichever entry outputUri
     * points to when the result arrives.
     */
    private inner class EditorActivityListener : BaseActivityEventListener() {
        private fun emitEvent(context: ReactContext, eventName: String, map: WritableMap?) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, map);
        }

        private fun deleteOutput(uri: Uri) {
            reactContext.getContentResolver().delete(uri, null, null);
        }

        /**
         * On Android 10 and later, clears IS_PENDING so other apps can see the image; the update
         * resends every column still held in outputValues. Older versions never set the flag, so
         * nothing is done there.
         */
        private fun markNotPending(uri: Uri) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                outputValues.put(MediaStore.Images.Media.IS_PENDING, false)
                reactContext.getContentResolver().update(uri, outputValues, null, null)
            }
        }

        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
            if (requestCode == PESDK_EDITOR_RESULT) {
                when(resultCode) {
                    Activity.RESULT_OK -> {
                        // The entry is finalized before the event fires so JavaScript can read it
                        // at once. The emitted path is the editor's result URI as a string.
                        markNotPending(outputUri!!)
                        val result = EditorSDKResult(intent!!)
                        val resultUri = result.getResultUri()!!

                        val params = Arguments.createMap();
                        params.putString("path", resultUri.toString())

                        emitEvent(reactContext, PHOTO_EDITOR_DID_SAVE, params);
                    }
                    // Deletes the pre-inserted row so a cancelled edit leaves no empty gallery
                    // entry. Any other result code produces no event.
                    Activity.RESULT_CANCELED -> {
                        deleteOutput(outputUri!!)
                        emitEvent(reactContext, PHOTO_EDITOR_DID_CANCEL, null)
                    }
                }
            }
        }
    }
}
