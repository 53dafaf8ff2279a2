package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.utils.PermissionRequest

/**
 * Wrapper class to build a Intent to start the PhotoEditor
 */
open class EditorBuilder : ImgLyIntent {

  companion object {
    private val activityClass: Class<out Activity> = EditorActivity::class.java
  }

  //region Constructor
  /**
   * @param activity The Activity used to create the Intent for the editor activity
   */
  constructor(activity: Activity?) : super(activity!!, activityClass)

  /**
   * @param activity The Activity used to create the Intent
   * @param activityClass The editor activity class to start
   */
  constructor(activity: Activity?, activityClass: Class<out Activity>?) : super(activity!!, activityClass!!)

  /**
   * The intent is wrapped as it is; a null intent throws a NullPointerException from the !! check.
   */
  constructor(intent: Intent?) : super(intent!!)

  /**
   * activityClass is ignored, so the intent keeps whatever component it already names.
   */
  constructor(intent: Intent?, activityClass: Class<out Activity>?) : super(intent!!)
  //endregion

  //region Setter
  public override fun setSettingsList(settingsList: SettingsList): EditorBuilder {
    // Overridden only to narrow the return type, so chained calls stay on EditorBuilder.
    super.setSettingsList(settingsList)
    return this
  }
  //endregion

  //region Result Methods
  /**
   * Start the editor activity.
   * The Result will be available in the Activity onActivityResult
   * @param context The Activity to place the result
   * @see Activity.onActivityResult
   */
  override fun startActivityForResult(context: Activity, resultId: Int) {
    // Uses the editor's own permission list; the three-argument overloads take any list instead.
    startActivityForResult(ResultDelegator(context), resultId, PermissionRequest.NEEDED_EDITOR_PERMISSIONS)
  }

  /**
   * Start the editor activity.
   * The Result will be available in the Fragments onActivityResult
   * @param context The Fragment to place the result
   * @see Fragment.onActivityResult
   */
  override fun startActivityForResult(context: Fragment, resultId: Int) {
    startActivityForResult(ResultDelegator(context), resultId, PermissionRequest.NEEDED_EDITOR_PERMISSIONS)
  }

  /**
   * Start the editor activity.
   * The Result will be available in the Fragments onActivityResult
   * @param context The Fragment to place the result
   * @see Fragment.onActivityResult
   */
  open fun startActivityForResult(context: androidx.fragment.app.Fragment, resultId: Int) {
    startActivityForResult(ResultDelegator(context), resultId, PermissionRequest.NEEDED_EDITOR_PERMISSIONS)
  }
  //endregion

}
