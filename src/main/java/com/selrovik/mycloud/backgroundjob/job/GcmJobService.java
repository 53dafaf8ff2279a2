package com.selrovik.mycloud.backgroundjob.job;

import android.support.annotation.NonNull;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.scheduling.GcmJobSchedulerService;

/**
 * Scheduler entry point used below API 21. It throws if BackgroundJobManager.getInstance(Context)
 * has not yet run in this process.
 */
public class GcmJobService extends GcmJobSchedulerService {

    @NonNull
    @Override
    protected JobManager getJobManager() {
        return BackgroundJobManager.getInstance().getJobManager();
    }
}
