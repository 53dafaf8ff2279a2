package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent

import ly.img.android.pesdk.PhotoEditorSettingsList
import ly.img.android.pesdk.ui.utils.PermissionRequest

/**
 * Creates an [Intent] to start the PhotoEditor activity.
 */
open class PhotoEditorBuilder : EditorBuilder {

    /**
     * Open the editor Activity for result
     * @param requestCode int : See the Intent class documentation for information about *Request code*.
     * @param context Activity The Activity on which [android.app.Activity.onActivityResult] will be called
     */
    override fun startActivityForResult(context: Activity, requestCode: Int) {
        // Each overload wraps its caller in a ResultDelegator, so Activity, framework Fragment and
        // androidx Fragment callers all reach one base overload.
        super.startActivityForResult(ImgLyIntent.ResultDelegator(context), requestCode, PermissionRequest.NEEDED_EDITOR_PERMISSIONS)
    }

    /**
     * Open the editor Activity for result
     * @param requestCode int : See the Intent class documentation for information about *Request code*.
     * @param context Fragment The Fragment on which [android.app.Fragment.onActivityResult] will be called
     */
    override fun startActivityForResult(context: Fragment, requestCode: Int) {
        super.startActivityForResult(ImgLyIntent.ResultDelegator(context), requestCode, PermissionRequest.NEEDED_EDITOR_PERMISSIONS)
    }

    /**
     * Open the editor Activity for result
     * @param requestCode int : See the Intent class documentation for information about *Request code*.
     * @param context Fragment The Fragment on which [androidx.fragment.app.Fragment.onActivityResult] will be called
     */
    override fun startActivityForResult(context: androidx.fragment.app.Fragment, requestCode: Int) {
        super.startActivityForResult(ImgLyIntent.ResultDelegator(context), requestCode, PermissionRequest.NEEDED_EDITOR_PERMISSIONS)
    }

    /**
     * Used by the result contract, which builds the intent with activityClass itself before
     * wrapping it.
     */
    constructor(intent: Intent) : super(intent)

    /**
     * The intent object is created for later start of the [activityClass].
     */
    constructor(activity: Activity) : super(activity, activityClass)

    /**
     * Starts the activity on a broadcast.
     */
    open fun startActivityForBroadcast(activity: Activity, action: String) {
        super.startActivityForBroadcast(ImgLyIntent.ResultDelegator(activity), action, PermissionRequest.NEEDED_EDITOR_PERMISSIONS)
    }

    /**
     * Add a SettingsList that you have loaded manually.
     *
     * @param settingsList The SettingsList object for the editor session.
     */
    open fun setSettingsList(settingsList: PhotoEditorSettingsList): PhotoEditorBuilder {
        // Returns this typed as PhotoEditorBuilder so chained calls keep access to the subclass
        // methods.
        super.setSettingsList(settingsList)
        return this
    }

    companion object {
        @JvmField
        val activityClass: Class<out Activity> = PhotoEditorActivity::class.java
    }
}
