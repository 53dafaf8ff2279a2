/*
 * Wraps one configured JobManager for upload jobs, with instances reached through a LazyValue
 * companion built from the private constructor. Construction creates a NetworkStateMonitor and
 * then a JobManager configured with that monitor as its network source, the JobQueueFactory
 * queues, a worker count based on the CPU count and a framework scheduler bound to
 * BackgroundJobSchedulerService. The add and cancel methods forward to that JobManager, and
 * refreshNetworkState makes the monitor report connectivity again.
 */
package upload

import android.content.Context
import app.autobackup.LazyValue
import com.birbit.android.jobqueue.TagConstraint
import com.selrovik.keystone.android.upload.job.BackgroundJobSchedulerService
import com.birbit.android.jobqueue.config.Configuration
import com.birbit.android.jobqueue.CancelResult
import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.Job as UploadJob
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService as SchedulerFactory

class UploadJobManager private constructor(context: Context)
{
    companion object JobManagerSingleton : LazyValue<UploadJobManager, Context>(::UploadJobManager)

    private val reservedCores = 2

    /**
     * This must be declared before jobManager, because initializers run in order and
     * createJobManager reads connectivityMonitor.
     */
    private val connectivityMonitor = NetworkStateMonitor(context)

    private val jobManager = createJobManager(context)

    val instance: JobManager
        get() = jobManager

    private fun createJobManager(context: Context): JobManager {

        // With a minimum consumer count of 0, all workers may stop when idle, after the keep-alive
        // of 2 * 60 = 120.
        val builder = Configuration.Builder(context)
            .queueFactory(JobQueueFactory())
            .minConsumerCount(0)
            .maxConsumerCount(workerThreadCount())
            .networkUtil(connectivityMonitor)
            .consumerKeepAlive(2 * 60)
        builder.scheduler(SchedulerFactory.createSchedulerFor(context, BackgroundJobSchedulerService::class.java), true)
        return JobManager(builder.build())
    }

    // Leaves reservedCores cores free, but always allows at least one worker.
    private fun workerThreadCount(): Int {
        val cores = Runtime.getRuntime().availableProcessors()

        // For example, 8 cores give 6 workers, while 2 or fewer cores give 1.
        val count = if (cores <= reservedCores) 1 else cores - reservedCores

        return count
    }

    fun addJob(job: UploadJob) {
        jobManager.addJob(job)
    }

    fun cancelJob(jobId: String) {
        // Cancels in the background any job tagged with jobId; passing a null callback means the
        // result is not reported.
        jobManager.cancelJobsInBackground(null, TagConstraint.ANY, jobId)
    }

    fun cancelJobWithCallback(jobId: String, callback: CancelResult.AsyncCancelCallback) {
        jobManager.cancelJobsInBackground(callback, TagConstraint.ANY, jobId)
    }

    fun refreshNetworkState(context: Context) {
        connectivityMonitor.notifyListener(context)
    }
}
