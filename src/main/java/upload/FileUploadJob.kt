/*
 * Builds the WorkManager request for one upload. It picks a tag from the task's flags, a network
 * constraint that follows that tag and the cellular setting, and exponential retry, and it passes
 * the task's fields in as wrapped input data.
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
import com.selrovik.keystone.android.upload.upload.workers.UploadWorker
import java.util.concurrent.TimeUnit

/**
 * Queues one UploadWorker run for the task, tagged like FileHashJob.
 */
class FileUploadJob(private val params: UploadTask) : UploadJob() {

    override fun createWorkRequest(context: Context): WorkRequest {
        // The order of the checks sets precedence, so a task flagged both isAutoUpload and
        // isMyCloudExtensionUpload is tagged AUTOBACKUP. The tag is stored before the network rule
        // below reads it.
        tag = when {
            params.isAutoUpload -> "AUTOBACKUP"
            params.isMyCloudExtensionUpload -> "MY_CLOUD_EXTENSION"
            else -> "MANUAL"
        }
        val networkType = if (tag == "AUTOBACKUP" && !AutoSettingsStore.getEnableCellular(context))
            NetworkType.UNMETERED else NetworkType.CONNECTED

        return OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(networkType).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, getBackoffDelay(this), TimeUnit.SECONDS)
            .addTag(tag)
            .setInputData(wrapForRemote(context, buildData(params)))
            .build()
    }
}
