// Stand-in for the editor SDK's PermissionRequest (the SDK is not served): asks the user for the
// permissions the editor needs and reports the answer. Writing into MediaStore needs no permission
// from Android 10 on.
package ly.img.android.pesdk.ui.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import ly.img.android.pesdk.ui.activity.ImgLyIntent

object PermissionRequest {
    private const val REQUEST_CODE = 0x1f1
    private var pending: Response? = null

    @JvmField
    val NEEDED_EDITOR_PERMISSIONS: Array<String> =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE) else arrayOf()

    @JvmStatic
    fun hasPermissionInManifest(context: Context, permission: String): Boolean =
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions?.contains(permission) == true

    @JvmStatic
    fun hasAllPermission(context: Context, permissions: Array<String>): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    @JvmStatic
    fun getPermission(delegator: ImgLyIntent.ResultDelegator, permissions: Array<String>, response: Response) {
        pending = response
        delegator.requestPermissions(permissions, REQUEST_CODE)
    }

    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        val response = pending ?: return
        pending = null
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) response.permissionGranted() else response.permissionDenied()
    }

    interface Response {
        fun permissionGranted()
        fun permissionDenied()
    }
}
