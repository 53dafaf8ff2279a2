package com.selrovik.mycloud.backgroundjob.job;

import androidx.annotation.NonNull;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;

/**
 * Scheduler entry point used on API 21 and later. It builds the job queue if nothing in this
 * process has yet.
 */
public class JobSchedulerService extends FrameworkJobSchedulerService {

   @NonNull
   @Override
    protected JobManager getJobManager() {
        return BackgroundJobManager.getInstance(this).getJobManager();
    }
}
