/*
 * Submits upload jobs to WorkManager and cancels them by tag; one variant also observes a job
 * until it finishes. Every method that submits work builds the request through the job's
 * createWorkRequest.
 */
package upload

import android.content.Context
import androidx.lifecycle.Observer
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object BackgroundJobManager {
    fun enqueue(context: Context, job: UploadJob) {
        val workManager = WorkManager.getInstance(context)
        val workRequest = job.createWorkRequest(context)
        workManager.enqueue(workRequest)
    }

    fun enqueueAndObserve(context: Context, job: UploadJob, onResult: (Data, Boolean) -> Unit) {
        val workRequest = job.createWorkRequest(context)

        // Registration happens before enqueue, so the observer exists before the work can change
        // state; observeForever must run on the main thread.
        CoroutineScope(Dispatchers.Default).launch {
            val workInfoLiveData = WorkManager.getInstance(context).getWorkInfoByIdLiveData(workRequest.id)
            withContext(Dispatchers.Main) {  // Ensure observeForever runs on the main thread
                workInfoLiveData.observeForever(object : Observer<WorkInfo> {
                    override fun onChanged(workInfo: WorkInfo) {
                        // Only SUCCEEDED (onResult gets false) and CANCELLED (onResult gets true)
                        // remove the observer and report; any other state, FAILED included, is
                        // ignored.
                        when (workInfo.state) {
                            WorkInfo.State.SUCCEEDED -> {
                                workInfoLiveData.removeObserver(this)
                                onResult(workInfo.outputData, false)
                            }

                            WorkInfo.State.CANCELLED -> {
                                workInfoLiveData.removeObserver(this)
                                onResult(workInfo.outputData, true)
                            }

                            else -> {}
                        }
                    }
                })
            }

            WorkManager.getInstance(context).enqueue(workRequest)
        }
    }

    fun cancel(context: Context, jobId: String) {
        // jobId is matched against work tags, such as those the job classes add, so every request
        // carrying that tag is cancelled.
        WorkManager.getInstance(context).cancelAllWorkByTag(jobId)
    }

    fun cancelAndThen(context: Context, jobId: String, onFinish: () -> Unit) {
        val workManager = WorkManager.getInstance(context)

        workManager.cancelAllWorkByTag(jobId)
        // Runs right after the cancel is requested, without waiting for the Operation that
        // cancelAllWorkByTag returns.
        onFinish()
    }
}
