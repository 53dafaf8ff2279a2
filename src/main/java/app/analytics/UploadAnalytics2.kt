/*
 * Collects one camera-roll scan's figures in three shared JSON objects and sends them as one
 * message. startScan clears them and starts the clock. The log methods fill them in as each phase
 * ends. finishScan nests them with the total time and passes them to AnalyticsUtil, but only while
 * the setting is enabled. Calls must follow this order, because all the state is process-wide and
 * is reused by the next scan.
 */
package app.analytics

import analytics.AnalyticsUtil
import android.content.Context
import app.upload.AutoBackupUploadManager
import com.selrovik.keystone.android.upload.model.AutoSettingsStore
import com.selrovik.keystone.android.upload.model.ScanInfo
import org.json.JSONObject

/**
 * Timings and counts of one camera-roll scan (remote folder, local folders and files,
 * deduplication), sent to Sumo as one message when the scan ends.
 */
object UploadAnalytics2 {
    private var startTime = 0L
    private val remote = JSONObject()
    private val local = JSONObject()
    private val deduplication = JSONObject()
    private var deviceId = ""

    fun startScan() {
        startTime = System.currentTimeMillis()
        // The keys are copied to a list before anything is removed, so the JSONObject is not
        // changed while its key iterator is in use. The objects are emptied in place because
        // finishScan nests these same instances.
        listOf(remote, local, deduplication).forEach { json -> json.keys().asSequence().toList().forEach { json.remove(it) } }
    }

    fun logRemoteScan(files: ScanInfo, timeMillis: Long, deviceId: String, folderId: String) {
        remote.put("folder", folderId).put("hash", files.remoteFolders?.size ?: 0).put("name", files.remoteNameMap.size)
            .put("date", files.dateMap.size()).put("size", files.sizeMap.size()).put("time", timeMillis)
        this.deviceId = deviceId
    }

    fun logFolderScan(count: Int, timeMillis: Long) {
        local.put("folders", count).put("foldersTime", timeMillis)
    }

    fun logLocalScan(count: Int, timeMillis: Long) {
        local.put("files", count).put("filesTime", timeMillis)
    }

    fun logUploadFilter(count: Int, timeMillis: Long) {
        deduplication.put("count", count).put("time", timeMillis)
    }

    fun finishScan(context: Context) {
        if (!AutoSettingsStore.getSumologEnabled(context)) return
        val stats = JSONObject().put("remote", remote).put("local", local).put("deduplication", deduplication)
            .put("totalTime", System.currentTimeMillis() - startTime)
        AnalyticsUtil.logStatistics(context, stats, AutoBackupUploadManager.getInstance(context).getDeviceId(), deviceId)
    }
}
