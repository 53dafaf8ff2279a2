/*
 * Connects the job queue library's JobScheduler service to the shared manager that
 * UploadJobManager builds or reuses for the application context.
 */
package com.selrovik.keystone.android.upload.job

import com.birbit.android.jobqueue.JobManager as JobQueueManager
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService as JobQueueSchedulerService
import upload.UploadJobManager

class BackgroundJobSchedulerService : JobQueueSchedulerService() {
    protected override fun getJobManager(): JobQueueManager {
        return UploadJobManager.getOrCreate(applicationContext).instance
    }
}
