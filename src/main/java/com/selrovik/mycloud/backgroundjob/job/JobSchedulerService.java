package com.selrovik.mycloud.backgroundjob.job;

import android.support.annotation.NonNull;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;

/**
 * Scheduler entry point used on API 21 and later. It throws unless
 * BackgroundJobManager.getInstance(Context) has already run in this process.
 */
public class JobSchedulerService extends FrameworkJobSchedulerService {

   @NonNull
   @Override
    protected JobManager getJobManager() {
        return BackgroundJobManager.getInstance().getJobManager();
    }
}
