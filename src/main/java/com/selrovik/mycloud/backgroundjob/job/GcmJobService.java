package com.selrovik.mycloud.backgroundjob.job;

import androidx.annotation.NonNull;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.scheduling.GcmJobSchedulerService;

/**
 * Scheduler entry point used below API 21. It builds the job queue if nothing in this process has
 * yet.
 */
public class GcmJobService extends GcmJobSchedulerService {

    @NonNull
    @Override
    protected JobManager getJobManager() {
        return BackgroundJobManager.getInstance(this).getJobManager();
    }
}
