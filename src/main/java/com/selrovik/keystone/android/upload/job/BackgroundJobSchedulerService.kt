package com.selrovik.keystone.android.upload.job

import jobqueue.JobQueueManager
import jobscheduler.JobQueueSchedulerService
import upload.UploadJobManager

class BackgroundJobSchedulerService : JobQueueSchedulerService() {
    /**
     * Hands the scheduler the upload job manager's queue, creating that manager if it does not
     * exist yet.
     */
    protected override fun getJobManager(): JobQueueManager {
        return UploadJobManager.getOrCreate().jobManager
    }
}
