package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.operator.headless.RenderServiceDispatcher
import ly.img.android.pesdk.ui.utils.PermissionRequest

/**
 * Abstract class to build Intents to call different Activity's of the UiSDK.
 */
abstract class ImgLyIntent : Parcelable {

  /**
   * Protected constructor, can be called with an already existing Intent.
   *
   * @param intent the intent you want to start
   */
  protected constructor(intent: Intent) {
    this.intent = intent
  }

  /**
   * Protected constructor, can be called with an already existing Intent.
   *
   * @param intent the intent you want to start
   * @param activityClass not used, the given intent is kept as it is
   */
  protected constructor(intent: Intent, activityClass: Class<out Activity>) : this(intent)

  /**
   * Creates a new Intent for the given activity class.
   *
   * @param activity the activity used as context of the new Intent
   * @param activityClass the activity class to start
   */
  protected constructor(activity: Activity, activityClass: Class<out Activity>) {
    intent = Intent(activity, activityClass)
  }

  protected constructor(parcel: Parcel) {
    // Reads back what writeToParcel wrote, which is only the intent; a parcel holding a null
    // intent throws from the !! check.
    intent = parcel.readParcelable(Intent::class.java.classLoader)!!
  }

  //region Declarations and Bundle methods
  /**
   * The underlying native Android Intent.
   */
  protected var intent: Intent

  protected enum class Extra {
    SETTINGS_LIST
  }

  /**
   * Two levels of nesting: the SettingsList sits under BUNDLE_EXTRA inside a Bundle, and that
   * Bundle sits in the intent under Extra.SETTINGS_LIST's name.
   */
  protected open fun unwrapBundle(bundle: Bundle?): SettingsList? = bundle?.getParcelable(BUNDLE_EXTRA)

  protected open fun wrapBundle(parcelable: Parcelable?): Bundle? = Bundle().also {
    it.putParcelable(BUNDLE_EXTRA, parcelable)
  }
  //endregion

  //region Settings List
  protected open fun internal_getSettingsList(): SettingsList {
    val bundle = intent.getBundleExtra(Extra.SETTINGS_LIST.name)
    // Throws when the intent has no settings bundle or the bundle has no BUNDLE_EXTRA entry.
    return unwrapBundle(bundle) ?: throw RuntimeException("Editor Started without Intent, please use CameraPreviewBuilder or PhotoEditorBuilder")
  }

  /**
   * Sets the given SettingsList and overwrites the old one or creates a new one
   *
   * @param settingsList the SettingsList witch should be applied
   * @return The Builder instance for chaining methods or starting it
   */
  protected open fun setSettingsList(settingsList: SettingsList): ImgLyIntent {
    // Replaces any settings set earlier on this intent, so only the last call counts.
    intent.removeExtra(Extra.SETTINGS_LIST.name)
    intent.putExtra(Extra.SETTINGS_LIST.name, wrapBundle(settingsList))
    return this
  }
  //endregion

  //region Start actions
  /**
   * Start a the PhotoEditor activity.
   * The Result will be available in the Activity onActivityResult
   * @param context The Activity to place the result
   * @see Activity.onActivityResult
   */
  abstract fun startActivityForResult(context: Activity, resultId: Int)

  /**
   * Start a the PhotoEditor activity.
   * The Result will be available in the Fragment onActivityResult
   * @param context The Fragment to place the result
   * @see Fragment.onActivityResult
   */
  abstract fun startActivityForResult(context: Fragment, resultId: Int)

  /**
   * Start a the PhotoEditor activity.
   * The Result will be available in the broadcast receiver with id [broadcastName]
   * @param context The Activity used to start the editor
   */
  open fun startActivityForBroadcast(context: Activity, broadcastName: String?, permissions: Array<String>) {
    startActivityForBroadcast(ResultDelegator(context), broadcastName, permissions)
  }

  /**
   * Start a the PhotoEditor activity.
   * The Result will be available in the Activity onActivityResult
   * @param context The Activity to place the result
   * @see Activity.onActivityResult
   */
  open fun startActivityForResult(context: Activity, resultId: Int, permissions: Array<String>) {
    startActivityForResult(ResultDelegator(context), resultId, permissions)
  }

  /**
   * Start a the PhotoEditor activity.
   * The Result will be available in the broadcast receiver with id [broadcastName]
   * @param context The Fragment used to start the editor
   */
  open fun startActivityForBroadcast(context: Fragment, broadcastName: String?, permissions: Array<String>) {
    startActivityForBroadcast(ResultDelegator(context), broadcastName, permissions)
  }

  /**
   * Start a the PhotoEditor activity.
   * The Result will be available in the Fragment onActivityResult
   * @param context The Fragment to place the result
   * @see Fragment.onActivityResult
   */
  open fun startActivityForResult(context: Fragment, resultId: Int, permissions: Array<String>) {
    startActivityForResult(ResultDelegator(context), resultId, permissions)
  }

  /**
   * Start a the PhotoEditor activity.
   * The Result will be available in the broadcast receiver with id [broadcastName]
   * @param context The Fragment used to start the editor
   */
  open fun startActivityForBroadcast(context: androidx.fragment.app.Fragment, broadcastName: String?, permissions: Array<String>) {
    startActivityForBroadcast(ResultDelegator(context), broadcastName, permissions)
  }

  /**
   * Start a the PhotoEditor activity.
   * The Result will be available in the Fragment onActivityResult
   * @param context The Fragment to place the result
   * @see Fragment.onActivityResult
   */
  open fun startActivityForResult(context: androidx.fragment.app.Fragment, resultId: Int, permissions: Array<String>) {
    startActivityForResult(ResultDelegator(context), resultId, permissions)
  }
  //endregion

  /**
   * Start a the PhotoEditor activity, the result is sent to the broadcast receiver with id [broadcastName].
   * Missing permissions are requested before the activity is started.
   * @param broadcastName The name of the receiving broadcast
   */
  protected fun startActivityForBroadcast(delegator: ResultDelegator, broadcastName: String?, permissions: Array<String>) {
    // Permissions not declared in the manifest are dropped before the check; a null context throws
    // inside the filter.
    val filteredPermissions = filterByManifestPermission(delegator.context, permissions)
    // Runs before any extra is written, so a failing check leaves the intent unchanged.
    RenderServiceDispatcher.errorIfUnavailable()
    // A null name is still written and clears a name set by an earlier call.
    intent.putExtra(ImgLyIntent.BROADCAST_NAME, broadcastName)
    // A permission extra already on the intent is kept; one is only computed when a name is given
    // and none is set.
    if (broadcastName != null && !intent.hasExtra(BROADCAST_PERMISSION_NAME)) {
      intent.putExtra(
        BROADCAST_PERMISSION_NAME,
        RenderServiceDispatcher.getBroadcastPermissionForReceiver(delegator.context, broadcastName)
      )
    }
    if (PermissionRequest.hasAllPermission(delegator.context, filteredPermissions)) {
      delegator.startActivity(intent)
    } else {
      // The request completes later through the callback; the activity starts only in
      // permissionGranted, and a denial starts nothing.
      PermissionRequest.getPermission(
        delegator,
        filteredPermissions,
        object : PermissionRequest.Response {

          override fun permissionDenied() {
            delegator.permissionDenied()
          }

          override fun permissionGranted() {
            // The host's own callback runs before the activity is started.
            delegator.permissionGranted()
            delegator.startActivity(intent)
          }
        })
    }
  }

  /**
   * Start a the PhotoEditor activity with result id set.
   * Missing permissions are requested before the activity is started.
   * @param resultId The Id for the result
   * @see Fragment.onActivityResult
   * @see Activity.onActivityResult
   */
  protected fun startActivityForResult(delegator: ResultDelegator, resultId: Int, permissions: Array<String>) {
    val filteredPermissions = filterByManifestPermission(delegator.context, permissions)
    // Same flow as the broadcast variant, but the result comes back through onActivityResult with
    // resultId.
    if (PermissionRequest.hasAllPermission(delegator.context, filteredPermissions)) {
      delegator.startActivityForResult(intent, resultId)
    } else {
      PermissionRequest.getPermission(
        delegator,
        filteredPermissions,
        object : PermissionRequest.Response {

          override fun permissionDenied() {
            delegator.permissionDenied()
          }

          override fun permissionGranted() {
            delegator.permissionGranted()
            delegator.startActivityForResult(intent, resultId)
          }
        })
    }
  }

  //region Parcelable methods
  override fun describeContents(): Int {
    // No file descriptors are held in the parcelled content.
    return 0
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    // Only the intent is written; any other state of a subclass is lost, and CREATOR always
    // rebuilds an AbstractBreak.
    dest.writeParcelable(intent, flags)
  }

  open val broadcastName: String? get() = intent.getStringExtra(ImgLyIntent.BROADCAST_NAME)
  open val broadcastPermissionName: String? get() = intent.getStringExtra(ImgLyIntent.BROADCAST_PERMISSION_NAME)
  //endregion

  class ResultDelegator {
    // Exactly one of activity, fragment and androidXFragment is non-null, chosen by the
    // constructor; all calls go to that one host.
    private val activity: Activity?
    private val fragment: Fragment?
    private val androidXFragment: androidx.fragment.app.Fragment?
    private val callback: PermissionRequest.Response?

    constructor(activity: Activity) {
      this.activity = activity
      fragment = null
      androidXFragment = null
      // The callback is the host itself only if it implements PermissionRequest.Response;
      // otherwise permission results are not forwarded.
      callback = if (activity is PermissionRequest.Response) {
        activity
      } else {
        null
      }
    }

    constructor(fragment: Fragment) {
      activity = null
      androidXFragment = null
      this.fragment = fragment
      callback = if (fragment is PermissionRequest.Response) {
        fragment
      } else {
        // Falls back to the hosting activity; a detached fragment has no activity, so no callback
        // is set.
        fragment.activity as? PermissionRequest.Response
      }
    }

    constructor(fragment: androidx.fragment.app.Fragment) {
      activity = null
      this.fragment = null
      androidXFragment = fragment
      callback = if (fragment is PermissionRequest.Response) {
        fragment
      } else {
        fragment.activity as? PermissionRequest.Response
      }
    }

    // For a fragment this is its activity; a detached fragment of either kind throws from the
    // final !! check.
    val context: Context get() = activity ?: fragment?.activity ?: androidXFragment?.activity!!

    fun raw(): Any = activity ?: fragment ?: androidXFragment!!

    fun requestPermissions(permissions: Array<String>, requestCode: Int) {
      if (activity != null) {
        activity.requestPermissions(permissions, requestCode)
      } else if (fragment != null) {
        // The platform Fragment version of requestPermissions is deprecated, but it is the only
        // way to reach this host type.
        @Suppress("DEPRECATION")
        fragment.requestPermissions(permissions, requestCode)
      } else {
        androidXFragment!!.requestPermissions(permissions, requestCode)
      }
    }

    fun startActivityForResult(intent: Intent, requestCode: Int) {
      if (activity != null) {
        activity.startActivityForResult(intent, requestCode)
      } else if (fragment != null) {
        fragment.startActivityForResult(intent, requestCode)
      } else {
        androidXFragment!!.startActivityForResult(intent, requestCode)
      }
    }

    fun startActivity(intent: Intent) {
      if (activity != null) {
        activity.startActivity(intent)
      } else if (fragment != null) {
        fragment.startActivity(intent)
      } else {
        androidXFragment!!.startActivity(intent)
      }
    }

    // Does nothing and returns null when the host gave no callback.
    fun permissionGranted() = callback?.permissionGranted()

    fun permissionDenied() = callback?.permissionDenied()
  }

  /**
   * Minimal concrete subclass so a plain intent or a parcel can be wrapped; its two-argument start
   * methods do nothing, while the inherited overloads still work.
   */
  private class AbstractBreak : ImgLyIntent {
    constructor(intent: Intent) : super(intent)

    constructor(activity: Activity, activityClass: Class<out Activity>) : super(activity, activityClass)

    constructor(parcel: Parcel) : super(parcel)

    override fun startActivityForResult(context: Activity, resultId: Int) {
    }

    override fun startActivityForResult(context: Fragment, resultId: Int) {
    }
  }

  companion object {
    @JvmField
    val SETTINGS_LIST = EditorSDKResult.LegacySupport.SETTINGS_LIST
    @JvmField
    val SOURCE_IMAGE_URI = EditorSDKResult.LegacySupport.SOURCE_IMAGE_URI
    @JvmField
    val RESULT_IMAGE_URI = EditorSDKResult.LegacySupport.RESULT_IMAGE_URI

    const val BROADCAST_NAME = "BROADCAST_NAME"
    const val BROADCAST_PERMISSION_NAME = "BROADCAST_PERMISSION"
    const val BUNDLE_EXTRA = "BUNDLE"

    @JvmField
    val CREATOR: Parcelable.Creator<ImgLyIntent> = object : Parcelable.Creator<ImgLyIntent> {
      // The subclass type written to the parcel is not kept; every read yields an AbstractBreak.
      override fun createFromParcel(source: Parcel): ImgLyIntent {
        return AbstractBreak(source)
      }

      override fun newArray(size: Int): Array<ImgLyIntent?> {
        return arrayOfNulls(size)
      }
    }

    //region Create intent helper
    private fun filterByManifestPermission(context: Context?, permissions: Array<String>): Array<String> {
      // Keeps the given order; the result is empty if no permission is declared in the manifest.
      val permissionsNeeded = ArrayList<String>(permissions.size)
      permissions.forEach {
        if (PermissionRequest.hasPermissionInManifest(context!!, it)) {
          permissionsNeeded.add(it)
        }
      }
      return permissionsNeeded.toTypedArray()
    }

    /**
     * Wraps any intent into an ImgLyIntent.
     *
     * @param intent The intent to wrap
     * @return the new ImgLyIntent
     */
    @JvmStatic
    fun create(intent: Intent): ImgLyIntent {
      return AbstractBreak(intent)
    }

    /**
     * Wraps any intent into an ImgLyIntent.
     *
     * @param intent The intent to wrap
     * @param activityClass not used, the given intent is kept as it is
     * @return the new ImgLyIntent
     */
    @JvmStatic
    fun create(intent: Intent, activityClass: Class<out Activity>): ImgLyIntent {
      return create(intent)
    }
    //endregion
  }
}
