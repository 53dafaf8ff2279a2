/*
 * Builds the one-time WorkManager request that runs FileHashWorker for one UploadTask. It passes
 * the hash and file URI as input and tags the work by upload kind; that tag also decides the
 * network requirement.
 */
package upload

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkRequest
import com.selrovik.keystone.android.upload.model.AutoSettingsStore
import com.selrovik.keystone.android.upload.model.UploadTask
import com.selrovik.keystone.android.upload.upload.workers.FileHashWorker
import java.util.concurrent.TimeUnit

class FileHashJob(private val params: UploadTask) : UploadJob() {
    companion object {}

    override fun createWorkRequest(context: Context): WorkRequest {
        // Auto upload takes precedence, so a task flagged both auto and extension gets AUTOBACKUP.
        // The tag must be assigned here, before addTag reads it below.
        tag = when {
            params.isAutoUpload -> "AUTOBACKUP"
            params.isMyCloudExtensionUpload -> "MY_CLOUD_EXTENSION"
            else -> "MANUAL"
        }

        // orEmpty keeps the map's Any values non-null, so a missing hash arrives as an empty
        // string.
        val inputData = buildDataFromMap(
            mapOf(
                "hash" to (params.hash.orEmpty()),
                "fileUri" to params.fileUri
            )
        )
        var networkType = NetworkType.CONNECTED

        // Auto backups with cellular disabled in settings wait for an unmetered network; every
        // other case accepts any connection.
        if (tag == "AUTOBACKUP" && !AutoSettingsStore.getEnableCellular(context)) {
            networkType = NetworkType.UNMETERED
        }

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(networkType)
            .build()

        // Retries back off exponentially, starting from the base class delay of 10 seconds.
        return OneTimeWorkRequest.Builder(FileHashWorker::class.java)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, getBackoffDelay(this), TimeUnit.SECONDS)
            .addTag(tag)
            .setInputData(wrapForRemote(context, inputData))
            .build()
    }
}
