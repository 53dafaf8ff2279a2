/*
 * Builds the one-time request that runs CameraScannerWorker, tagged SCAN. Its only input data is
 * the remote-worker keys.
 */
package upload

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkRequest
import com.selrovik.keystone.android.upload.model.AutoSettingsStore
import com.selrovik.keystone.android.upload.upload.workers.CameraScannerWorker
import java.util.concurrent.TimeUnit

class ScanJob() : UploadJob() {

    init {
        // Assigned at construction, so tag is initialized before createWorkRequest reads it.
        tag = "SCAN"
    }

    companion object {}

    override fun createWorkRequest(context: Context): WorkRequest {
        // With the tag set to SCAN, the AUTOBACKUP test is false and the request needs only
        // CONNECTED.
        val networkType = if (tag == "AUTOBACKUP" && !AutoSettingsStore.getEnableCellular(context)) NetworkType.UNMETERED else NetworkType.CONNECTED

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(networkType)
            .build()

        return OneTimeWorkRequest.Builder(CameraScannerWorker::class.java)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, getBackoffDelay(this), TimeUnit.SECONDS)
            .addTag(tag)
            .setInputData(wrapForRemote(context))
            .build()
    }
}
