/*
 * Stores a few dozen string, boolean and long settings in one private SharedPreferences file, with
 * one key per value. Each value has a getter and a setter. The getter reads its key with a fixed
 * fallback: an empty string, false or 0. The setter overwrites that key and persists it at once
 * with commit(). Most accessors run their body through runBlockingOperation with the shared mutex,
 * so reads and writes coordinate on that one lock. The folder list is the only value with an
 * encoding: it is stored as one comma-joined string and split back on read. No call order is
 * required, because an unset key simply reads as its fallback.
 */
package com.selrovik.keystone.android.upload.model

import android.annotation.SuppressLint
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.text.TextUtils
import kotlinx.coroutines.sync.Mutex
import app.media.Util.runBlockingOperation

/**
 * The lint suppression is needed because each setter persists with commit(), which writes
 * synchronously and which the ApplySharedPref check flags in favour of apply(). Being a singleton
 * object, all callers share one mutex and one set of keys.
 */
@SuppressLint("ApplySharedPref")
object AutoSettingsStore {

    /**
     * Name of the single preferences file that every accessor opens. Renaming it would leave all
     * previously stored values in the old file, and every getter would fall back to its default.
     */
    private const val AUTO_SETTINGS = "AUTO_SETTINGS"
    /**
     * The key strings are what is written to disk. Changing one strands the stored value under the
     * old key, and the matching getter returns its default until the setter runs again. Keys must
     * also stay unique, or two accessors would share one value.
     */
    private const val APP_VERSION_NUMBER = "APP_VERSION_NUMBER"
    private const val APP_BUILD_NUMBER = "APP_BUILD_NUMBER"
    private const val SYSTEM_VERSION = "SYSTEM_VERSION"
    private const val MANUFACTURER = "MANUFACTURER"
    private const val DEVICE_MODEL = "DEVICE_MODEL"
    private const val AUTOBACKUP_DEVICE_ID = "AUTOBACKUP_DEVICE_ID"
    private const val ENABLE_BACKUP = "ENABLE_BACKUP"
    private const val ENABLE_BACKUP_PROGRESS = "ENABLE_BACKUP_PROGRESS"
    private const val ENABLE_CELLULAR = "ENABLE_CELLULAR"
    private const val AUTH_DOMAIN = "AUTH_DOMAIN"
    private const val FOLDERS = "FOLDERS"
    private const val AUTOBACKUP_ROOT_FOLDER_ID = "AUTOBACKUP_ROOT_FOLDER_ID"
    private const val CLIENT_ID = "CLIENT_ID"
    private const val AUTOBACKUP_SESSION_ID = "AUTOBACKUP_SESSION_ID"
    private const val MANUAL_UPLOAD_DEVICE_ID = "MANUAL_UPLOAD_DEVICE_ID"
    private const val USER_ID = "USER_ID"
    private const val CONFIG_SERVICE_URL = "CONFIG_SERVICE_URL"
    private const val PIP_HASH = "PIP_HASH"
    private const val DEVICE_HASH_SUPPORTED = "DEVICE_HASH_SUPPORTED"
    private const val DEVICE_NETWORK_URL = "DEVICE_NETWORK_URL"
    private const val DEVICE_IDENTIFIER = "DEVICE_IDENTIFIER"
    private const val DEVICE_SERVICE_URL = "DEVICE_SERVICE_URL"
    private const val NOTIFICATION_TITLE_NAME = "NOTIFICATION_TITLE_NAME"
    private const val NOT_FOUND_NOTIFICATION_TITLE = "NOT_FOUND_NOTIFICATION_TITLE"
    private const val NOT_FOUND_NOTIFICATION_BODY = "NOT_FOUND_NOTIFICATION_BODY"
    private const val STOPPED_NOTIFICATION_TITLE = "STOPPED_NOTIFICATION_TITLE"
    private const val STOPPED_NOTIFICATION_TIME = "STOPPED_NOTIFICATION_TIME"
    private const val STOPPED_NOTIFICATION_BODY = "STOPPED_NOTIFICATION_BODY"
    /**
     * The stored key string differs from this constant's name. It must stay exactly as is for
     * values saved earlier to be found, and it must not collide with any other key in the file.
     */
    private const val STOPPED_MANUAL_NOTIFICATION_OK = "STOPPED_NOTIFICATION_OK"
    private const val STOPPED_MANUAL_NOTIFICATION_TITLE = "STOPPED_MANUAL_NOTIFICATION_TITLE"
    private const val STOPPED_MANUAL_NOTIFICATION_BODY = "STOPPED_MANUAL_NOTIFICATION_BODY"
    private const val APP_BACKGROUND = "APP_BACKGROUND"
    private const val NOT_FOUND_NOTIFICATION_TIME = "NOT_FOUND_NOTIFICATION_TIME"
    private const val DEVICE_OS = "DEVICE_OS"
    private const val SUMOLOG_ENABLED = "SUMOLOG_ENABLED"

    // Serializes access to the AUTO_SETTINGS preferences
    private var mutex = Mutex()

    /**
     * Returns whatever the block yields. getString falls back to an empty string when nothing was
     * stored, so callers get "" rather than null even though the return type allows null.
     */
    fun getAppVersionNumber(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(APP_VERSION_NUMBER, "")
    }

    /**
     * Overwrites any earlier value. commit() writes to disk before returning, but its Boolean
     * success result is dropped here, so the caller is not told whether the write succeeded.
     */
    fun setAppVersionNumber(appVer:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(APP_VERSION_NUMBER, appVer)
                .commit()
        }
    }

    /**
     * getSharedPreferences runs on every call. Android returns one cached instance per file name,
     * so this is a lookup rather than a reload of the file.
     */
    fun getAppBuildNumber(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(APP_BUILD_NUMBER, "")
    }

    /**
     * Same write path as setAppVersionNumber, under a separate key. The two values are never
     * updated together, so one can be stale relative to the other.
     */
    fun setAppBuildNumber(appBuild:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(APP_BUILD_NUMBER, appBuild)
                .commit()
        }
    }

    fun getSystemVersion(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(SYSTEM_VERSION, "")
    }

    fun setSystemVersion(sysVer:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(SYSTEM_VERSION, sysVer)
                .commit()
        }
    }

    fun getManufacturer(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(MANUFACTURER, "")
    }

    fun setManufacturer(value:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(MANUFACTURER, value)
                .commit()
        }
    }

    /**
     * Like the other nullable getters, this reads "" when the key is missing. An unset value and a
     * deliberately stored empty string look the same to the caller.
     */
    fun getDeviceModel(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(DEVICE_MODEL, "")
    }

    fun setDeviceModel(model:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(DEVICE_MODEL, model)
                .commit()
        }
    }

    /**
     * Unlike the nullable getters, this one promises a non-null String. The elvis turns any null
     * from getString into "", and the cast converts the block's result to String; a failed cast
     * would throw ClassCastException.
     */
    fun getAutobackupDeviceId(context: Context):String = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(AUTOBACKUP_DEVICE_ID, "") ?: ""
    } as String

    /**
     * Stores deviceId exactly as given. An empty string is stored like any other value and then
     * reads back the same as an unset key.
     */
    fun setAutobackupDeviceId(deviceId:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(AUTOBACKUP_DEVICE_ID, deviceId)
                .commit()
        }
    }

    /**
     * Reads false until setEnableBackup(true, ...) has committed. The as Boolean cast unboxes the
     * block's result and would throw ClassCastException if it were not a Boolean.
     */
    fun getEnableBackup(context: Context):Boolean = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getBoolean(ENABLE_BACKUP, false)
    } as Boolean

    /**
     * Both true and false are stored explicitly. After setEnableBackup(false, ...) the key exists,
     * but it reads the same as a missing one.
     */
    fun setEnableBackup(enabled:Boolean, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putBoolean(ENABLE_BACKUP, enabled)
                .commit()
        }
    }

    fun getEnableBackupProgress(context: Context):Boolean = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getBoolean(ENABLE_BACKUP_PROGRESS, false)
    } as Boolean

    /**
     * Writes directly rather than through runBlockingOperation and the mutex, unlike its getter.
     * commit() still runs synchronously on the caller's thread.
     */
    fun setEnableBackupProgress(enabled:Boolean, context: Context) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
            .putBoolean(ENABLE_BACKUP_PROGRESS, enabled)
            .commit()
    }

    fun getEnableCellular(context: Context):Boolean = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getBoolean(ENABLE_CELLULAR, false)
    } as Boolean

    /**
     * A stored false and a never-written key give the same result from getEnableCellular, so there
     * is no separate "not yet chosen" state.
     */
    fun setEnableCellular(enabled:Boolean, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putBoolean(ENABLE_CELLULAR, enabled)
                .commit()
        }
    }

    fun getAuthDomain(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(AUTH_DOMAIN, "")
    }

    fun setAuthDomain(value:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(AUTH_DOMAIN, value)
                .commit()
        }
    }

    /**
     * Inverse of setFolders: the stored comma-joined string is split back into an array, so
     * "DCIM,Camera" gives ["DCIM", "Camera"]. An empty stored string yields null instead of an
     * empty array. That happens when the list was never set, or was saved from a list with no
     * String elements.
     */
    fun getFolders(context: Context): Array<String>? = runBlockingOperation(mutex) {
        val json = context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(FOLDERS, "")
        // The !! cannot fire for a missing key because of the "" default. The emptiness check
        // matters because splitting "" would return an empty array instead of null.
        if(json!!.isNotEmpty()) TextUtils.split(json, ",") else null
    }

    /**
     * Only String elements are kept: filterIsInstance drops everything else, so listOf("DCIM", 5,
     * "Camera") is stored as "DCIM,Camera". Nothing escapes the separator, so a name that contains
     * a comma comes back from getFolders as two entries.
     */
    fun setFolders(context: Context, folders:List<Any>) {

        // Starting from "" means an empty list clears the stored folders, and getFolders then
        // reports null.
        var listString = ""

        if(folders.isNotEmpty()) {
            listString = TextUtils.join(",", folders
                .filterIsInstance<String>())
        }

        // Written directly, outside runBlockingOperation and the mutex. Each call replaces the
        // whole list rather than merging with what was stored.
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
            .putString(FOLDERS, listString)
            .commit()
    }

    /**
     * Same non-null contract as getAutobackupDeviceId: a null becomes "" before the cast to
     * String.
     */
    fun getAutobackupRootFolderId(context: Context):String = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(AUTOBACKUP_ROOT_FOLDER_ID, "") ?: ""
    } as String

    fun setAutobackupRootFolderId(rootFolderId:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(AUTOBACKUP_ROOT_FOLDER_ID, rootFolderId)
                .commit()
        }
    }

    fun getClientId(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(CLIENT_ID, "")
    }

    fun setClientId(value:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(CLIENT_ID, value)
                .commit()
        }
    }

    /**
     * Uses !! instead of an elvis. Because of the "" default, a missing key yields "", so the
     * assertion throws NullPointerException only if getString itself returns null.
     */
    fun getAutobackupSessionId(context: Context):String = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(AUTOBACKUP_SESSION_ID, "")!!
    } as String

    fun setAutobackupSessionId(sessionId:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(AUTOBACKUP_SESSION_ID, sessionId)
                .commit()
        }
    }

    /**
     * Kept under its own key, apart from AUTOBACKUP_DEVICE_ID, so the two ids can hold different
     * values. Reads "" when unset and never returns null.
     */
    fun getManualUploadDeviceId(context: Context):String = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(MANUAL_UPLOAD_DEVICE_ID, "") ?: ""
    } as String

    fun setManualUploadDeviceId(deviceId:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(MANUAL_UPLOAD_DEVICE_ID, deviceId)
                .commit()
        }
    }

    fun getUserId(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(USER_ID, "")
    }

    fun setUserId(value:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(USER_ID, value)
                .commit()
        }
    }

    /**
     * The value is returned exactly as saved. Nothing here checks its format, so an empty or
     * malformed string passes through unchanged.
     */
    fun getConfigServiceUrl(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(CONFIG_SERVICE_URL, "")
    }

    fun setConfigServiceUrl(configURL:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(CONFIG_SERVICE_URL, configURL)
                .commit()
        }
    }

    fun getPipHash(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(PIP_HASH, "")
    }

    fun setPipHash(pipHash:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(PIP_HASH, pipHash)
                .commit()
        }
    }

    /**
     * The cast to Boolean follows the same rule as the other flag getters, and the fallback is
     * false.
     */
    fun getDeviceHashSupported(context: Context):Boolean = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getBoolean(DEVICE_HASH_SUPPORTED, false)
    } as Boolean

    fun setDeviceHashSupported(enabled:Boolean, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putBoolean(DEVICE_HASH_SUPPORTED, enabled)
                .commit()
        }
    }

    fun getDeviceNetworkUrl(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(DEVICE_NETWORK_URL, "")
    }

    /**
     * Despite the parameter name, this writes the DEVICE_NETWORK_URL key, not CONFIG_SERVICE_URL.
     */
    fun setDeviceNetworkUrl(configURL:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(DEVICE_NETWORK_URL, configURL)
                .commit()
        }
    }

    /**
     * This key is independent of AUTOBACKUP_DEVICE_ID and MANUAL_UPLOAD_DEVICE_ID. Setting one of
     * the three never changes the others.
     */
    fun getDeviceIdentifier(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(DEVICE_IDENTIFIER, "")
    }

    fun setDeviceIdentifier(deviceId:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(DEVICE_IDENTIFIER, deviceId)
                .commit()
        }
    }

    fun getDeviceServiceUrl(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(DEVICE_SERVICE_URL, "")
    }

    fun setDeviceServiceUrl(value:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(DEVICE_SERVICE_URL, value)
                .commit()
        }
    }

    fun getDeviceOs(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(DEVICE_OS, "")
    }

    fun setDeviceOs(value:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(DEVICE_OS, value)
                .commit()
        }
    }

    /**
     * The text is stored and returned verbatim. No formatting or localisation happens here, so the
     * caller must save the final string.
     */
    fun getNotificationTitleName(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(NOTIFICATION_TITLE_NAME, "")
    }

    fun setNotificationTitleName(notificationTitleName:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(NOTIFICATION_TITLE_NAME, notificationTitleName)
                .commit()
        }
    }

    fun getNotFoundNotificationTitle(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(NOT_FOUND_NOTIFICATION_TITLE, "")
    }

    fun setNotFoundNotificationTitle(value:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(NOT_FOUND_NOTIFICATION_TITLE, value)
                .commit()
        }
    }

    fun getNotFoundNotificationBody(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(NOT_FOUND_NOTIFICATION_BODY, "")
    }

    fun setNotFoundNotificationBody(value:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(NOT_FOUND_NOTIFICATION_BODY, value)
                .commit()
        }
    }

    fun getStoppedNotificationTitle(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(STOPPED_NOTIFICATION_TITLE, "")
    }

    fun setStoppedNotificationTitle(value:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(STOPPED_NOTIFICATION_TITLE, value)
                .commit()
        }
    }

    /**
     * Returns 0 when never set, so a stored 0 cannot be told apart from an unset time. The unit is
     * whatever the caller passed to setStoppedNotificationTime, since nothing here converts it.
     */
    fun getStoppedNotificationTime(context: Context):Long = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getLong(STOPPED_NOTIFICATION_TIME, 0)
    } as Long

    /**
     * putLong keeps the full 64-bit value. Like the other setters, it replaces the earlier time
     * rather than keeping a history.
     */
    fun setStoppedNotificationTime(time:Long, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putLong(STOPPED_NOTIFICATION_TIME, time)
                .commit()
        }
    }

    fun getStoppedNotificationBody(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(STOPPED_NOTIFICATION_BODY, "")
    }

    fun setStoppedNotificationBody(value:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(STOPPED_NOTIFICATION_BODY, value)
                .commit()
        }
    }

    /**
     * Reads the key held in STOPPED_MANUAL_NOTIFICATION_OK. This getter and
     * setStoppedNotificationOk are paired through that constant, despite the differing names.
     */
    fun getStoppedNotificationOk(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(STOPPED_MANUAL_NOTIFICATION_OK, "")
    }

    fun setStoppedNotificationOk(value:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(STOPPED_MANUAL_NOTIFICATION_OK, value)
                .commit()
        }
    }

    fun getStoppedManualNotificationTitle(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(STOPPED_MANUAL_NOTIFICATION_TITLE, "")
    }

    fun setStoppedManualNotificationTitle(value:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(STOPPED_MANUAL_NOTIFICATION_TITLE, value)
                .commit()
        }
    }


    /**
     * Separate key from STOPPED_NOTIFICATION_BODY, so the manual and non-manual texts can be set
     * independently.
     */
    fun getStoppedManualNotificationBody(context: Context):String? = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getString(STOPPED_MANUAL_NOTIFICATION_BODY, "")
    }

    fun setStoppedManualNotificationBody(value:String, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putString(STOPPED_MANUAL_NOTIFICATION_BODY, value)
                .commit()
        }
    }

    /**
     * Called through runBlockingOperation without the mutex argument, so this read is not handed
     * the shared lock the other getters use. It still reads false when the key is absent.
     */
    fun getAppBackground(context: Context):Boolean = runBlockingOperation {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getBoolean(APP_BACKGROUND, false)
    } as Boolean

    /**
     * Unlike getAppBackground, this setter does pass the shared mutex.
     */
    fun setAppBackground(enabled:Boolean, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putBoolean(APP_BACKGROUND, enabled)
                .commit()
        }
    }

    /**
     * Same 0 fallback as getStoppedNotificationTime, but under its own key, so the two times are
     * tracked separately.
     */
    fun getNotFoundNotificationTime(context: Context):Long = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getLong(NOT_FOUND_NOTIFICATION_TIME, 0)
    } as Long

    fun setNotFoundNotificationTime(time:Long, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putLong(NOT_FOUND_NOTIFICATION_TIME, time)
                .commit()
        }
    }

    /**
     * Reads false by default, so the flag stays off until setSumologEnabled(true, ...) has
     * committed.
     */
    fun getSumologEnabled(context: Context):Boolean = runBlockingOperation(mutex) {
        context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE)
            .getBoolean(SUMOLOG_ENABLED, false)
    } as Boolean

    /**
     * A later call simply replaces the earlier value; nothing is merged or kept as history.
     */
    fun setSumologEnabled(enabled:Boolean, context: Context) {
        runBlockingOperation(mutex) {
            context.getSharedPreferences(AUTO_SETTINGS, MODE_PRIVATE).edit()
                .putBoolean(SUMOLOG_ENABLED, enabled)
                .commit()
        }
    }
}
