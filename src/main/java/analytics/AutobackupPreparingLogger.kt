/*
 * Gathers count and timing figures from the stages that prepare an auto backup and sends them as
 * one nested JSON report through AnalyticsReporter. All state lives in this singleton. reset
 * stamps the start time and zeroes the counters, recordFiles, setFolders, setFiles and setDedup
 * each overwrite their own fields, and logPreparing builds the report from whatever was set since.
 * The setters replace values rather than add to them, so a stage that is recorded twice keeps only
 * its last figures.
 */
package analytics

import android.content.Context
import app.autobackup.AutoBackupService2
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs
import com.selrovik.keystone.android.upload.model.ExistingFiles
import logging.Logger
import org.json.JSONObject

object AutobackupPreparingLogger {

    /**
     * Set by reset; totalTime in the report is measured from this value.
     */
    private var startTime = 0L

    private var hashCount = 0
    private var nameCount = 0
    private var dateCount = 0
    private var sizeCount = 0
    private var remoteTime = 0L

    private var folderCount = 0
    private var foldersTime = 0L

    private var fileCount = 0
    private var filesTime = 0L

    private var dedupCount = 0
    private var dedupTime = 0L

    /**
     * Only recordFiles sets deviceId and folderId; reset leaves the previous run's values in
     * place.
     */
    private var deviceId: String = ""
    private var folderId: String = ""


    private fun buildStats(): JSONObject {
        val totalTime = System.currentTimeMillis() - startTime

        val remote = JSONObject().apply {
            put("folder", folderId)
            put("hash", hashCount)
            put("name", nameCount)
            put("date", dateCount)
            put("size", sizeCount)
            put("time", remoteTime)
        }

        val local = JSONObject().apply {
            put("files", fileCount)
            put("filesTime", filesTime)
            put("folders", folderCount)
            put("foldersTime", foldersTime)
        }

        val deduplication = JSONObject().apply {
            put("count", dedupCount)
            put("time", dedupTime)
        }

        return JSONObject().apply {
            put("remote", remote)
            put("local", local)
            put("deduplication", deduplication)
            put("totalTime", totalTime)
        }
    }

    fun logPreparing(context: Context) {
        // Nothing is built or sent unless AutoSettingsPrefs.getSumologEnabled returns true.
        if (AutoSettingsPrefs.getSumologEnabled(context)) {
            val stats = buildStats()
            // The session id argument comes from AutoBackupService2's getOrCreateDeviceId, while
            // the device id argument is the value stored by recordFiles.
            val sessionId = AutoBackupService2.getInstance(context).getOrCreateDeviceId()
            Logger.debug("AutobackupPreparingLogger $stats")
            AnalyticsReporter.reportDetails(context, stats, sessionId, deviceId)
        }
    }

    fun recordFiles(
        files: ExistingFiles,
        timeMillis: Long,
        deviceId: String,
        folderId: String
    ) {
        // hashMap is nullable; when it is null, hashCount keeps its previous value instead of
        // becoming zero.
        files.hashMap?.let { hashCount = it.size }
        files.nameMap.let { nameCount = it.size }
        files.dateMap.let { dateCount = it.size() }
        files.sizeMap.let { sizeCount = it.size() }
        remoteTime = timeMillis
        this.folderId = folderId
        this.deviceId = deviceId
    }

    fun setFolders(count: Int, timeMillis: Long) {
        this.folderCount = count
        this.foldersTime = timeMillis
    }

    fun setFiles(count: Int, timeMillis: Long) {
        this.fileCount = count
        this.filesTime = timeMillis
    }

    fun setDedup(count: Int, timeMillis: Long) {
        this.dedupCount = count
        this.dedupTime = timeMillis
    }

    fun reset() {
        startTime = System.currentTimeMillis()

        hashCount = 0
        nameCount = 0
        dateCount = 0
        sizeCount = 0
        remoteTime = 0L

        folderCount = 0
        foldersTime = 0L

        fileCount = 0
        filesTime = 0L

        dedupCount = 0
        dedupTime = 0L
    }
}
