/*
 * Hands a React Native caller the files that were shared into the app through the share activity.
 * data() waits for that activity to become current, then permissionsCheck either reads the intent
 * at once or first asks for storage permissions. processIntent turns the stream URIs of a SEND,
 * VIEW or SEND_MULTIPLE intent into maps through MediaResolver. The caller's promise receives an
 * array of those maps, and close() finishes the share activity.
 */
package com.solreno.wdt.shareextension

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.modules.core.PermissionAwareActivity
import app.share.MediaResolver

class RNShareExtensionModule(
    context: ReactApplicationContext
): ReactContextBaseJavaModule(context) {

    companion object {
        private const val PERMISSION_DENIED_MESSAGE = "PERMISSION_DENIED"
        private const val ID_KEY = "id"
        private const val FILENAME_KEY = "fileName"
        private const val SOURCE_KEY = "source"
        private const val PATH_KEY = "path"
        private const val PROGRESS_KEY = "progress"
    }

    /**
     * The promise is settled from one of three paths: the direct read on newer APIs, the read
     * after every permission is already granted, or the result callback of a permission prompt.
     */
    private fun permissionsCheck(context: Context, requiredPermissions: List<String>, promise: Promise,) {
        // From API 30 on, the intent is read at once, with no permission check or prompt.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                promise.resolve(processIntent(context))
            } catch (e: java.lang.Exception) {
                promise.reject(e.message, "")
            }
            return;
        }
        // An empty list means nothing needs asking, so the intent is read without a prompt.
        val missingPermissions: MutableList<String> = ArrayList()
        for (permission in requiredPermissions) {
            val status = context.checkSelfPermission(permission)
            if (status != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission)
            }
        }
        if (missingPermissions.isNotEmpty()) {
            (context as PermissionAwareActivity).requestPermissions(missingPermissions.toTypedArray(), 1) { requestCode, permissions, grantResults ->
                if (requestCode == 1) {
                    // One denied permission is enough to reject; an empty grantResults array finds
                    // no denial and goes on to read the intent.
                    for (permissionResult in grantResults) {
                        if (permissionResult == PackageManager.PERMISSION_DENIED) {
                            promise.reject(PERMISSION_DENIED_MESSAGE, "")
                            return@requestPermissions true
                        }
                    }
                    try {
                        promise.resolve(processIntent(context))
                    } catch (e: java.lang.Exception) {
                        promise.reject(e.message, "")
                    }
                    return@requestPermissions true
                }
                true
            }
        } else {
            try {
                promise.resolve(processIntent(context))
            } catch (e: java.lang.Exception) {
                promise.reject(e.message, "")
            }
        }
    }

    @ReactMethod
    fun close() {
        // When the current activity is anything other than the share activity, the safe cast
        // yields null and nothing is finished.
        val activity = currentActivity as? RNShareExtensionActivity
        activity?.finish()
    }


    @ReactMethod
    fun data(promise: Promise) {
        var activity = currentActivity
        // Re-reads currentActivity until the share activity is current, because both the
        // permission check and the intent read need it. After five seconds without it, an empty
        // array is resolved.
        val deadline = System.currentTimeMillis() + 5000
        while (activity !is RNShareExtensionActivity) {
            if (System.currentTimeMillis() > deadline) {
                promise.resolve(Arguments.createArray())
                return
            }
            // Polling every 10 ms gives about 500 checks before the deadline, and the calling
            // thread sleeps between them.
            Thread.sleep(10)
            activity = currentActivity
        }
        // These permissions are consulted only below API 30, since permissionsCheck returns early
        // from 30 on.
        val permissions = listOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        permissionsCheck(activity, permissions, promise)
    }

    override fun getName(): String {
        return "RNShareExtension"
    }

    private fun processIntent(context: Context): WritableArray {
        val items = Arguments.createArray()
        val activity = context as Activity
        val intent = activity.intent
        val action = intent.action
        if (Intent.ACTION_SEND == action || Intent.ACTION_VIEW == action) {
            val uri: Uri?
            uri = if (Build.VERSION.SDK_INT > 32) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                intent.getParcelableExtra(Intent.EXTRA_STREAM)
            }
            // When there is no EXTRA_STREAM, the URI in the intent's data is used instead; when
            // both are null, the array stays empty.
            val resolvedUri = uri ?: intent.data

            resolvedUri?.let {
                updateItems(items, activity, it)
            }
        } else if (Intent.ACTION_SEND_MULTIPLE == action) {
            val uris: List<Uri>?
            uris = if (Build.VERSION.SDK_INT > 32) {
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
            }

            // A missing EXTRA_STREAM list, or any other action, also yields an empty array.
            uris?.let {
                for (uri in uris) {
                    updateItems(items, activity, uri)
                }
            }
        }
        return items
    }

    /**
     * Each URI adds one map, so the array order follows the order of the intent's URIs.
     */
    private fun updateItems(items: WritableArray, activity: Activity, uri: Uri) {
        val _fileItem = MediaResolver.resolve(activity, uri)
        val path = _fileItem.getUri()
        val map = Arguments.createMap()
        map.putString(ID_KEY, _fileItem.getId())
        map.putString(FILENAME_KEY, _fileItem.getName())
        // source and path both receive the same value, the URI string of the resolved item.
        map.putString(SOURCE_KEY, path)
        map.putString(PATH_KEY, path)
        map.putDouble(PROGRESS_KEY, 0.0)
        items.pushMap(map)
    }
}
