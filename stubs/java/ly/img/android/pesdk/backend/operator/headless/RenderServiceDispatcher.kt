// Stand-in for the editor SDK's RenderServiceDispatcher (the SDK is not served): the background
// render service, which is not here. A result sent by broadcast is not guarded by a permission.
package ly.img.android.pesdk.backend.operator.headless

import android.app.Activity
import android.content.Context
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

object RenderServiceDispatcher {
    @JvmStatic
    fun errorIfUnavailable() {}

    /**
     * The body is empty, so nothing is exported and no result is broadcast, whereas the SDK's
     * dispatcher starts its render service here.
     */
    @JvmStatic
    fun startExport(activity: Activity, stateHandler: StateHandler, broadcastAction: String?, broadcastPermission: String?) {}

    @JvmStatic
    fun getBroadcastPermissionForReceiver(context: Context, broadcastName: String): String? = null
}
