/*
 * Keeps one job queue for the whole process. getInstance(Context) builds it the first time, wiring
 * in the network helper, a logger that drops all output, and a system scheduler chosen by API
 * level; later calls reuse that queue. The two scheduler services in this package call
 * getInstance(this) when the system wakes them, so a fresh process can rebuild the queue before
 * any app code runs. Callers then add, cancel, count or clear upload jobs through this wrapper,
 * and network changes go to the same helper the queue was configured with.
 */
package com.selrovik.mycloud.backgroundjob.job;

import android.content.Context;
import android.os.Build;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.TagConstraint;
import com.birbit.android.jobqueue.config.Configuration;
import com.birbit.android.jobqueue.log.CustomLogger;
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;
import com.birbit.android.jobqueue.scheduling.GcmJobSchedulerService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.selrovik.mycloud.backgroundjob.analytics.AnalyticsUtil;
import com.selrovik.mycloud.backgroundjob.upload.UploadJob;

/**
 * Holds the one job queue for the process. Every caller reaches it through getInstance(Context),
 * which builds it on first use.
 */
public class BackgroundJobManager {

    /**
     * getInstance reads this outside the lock, so volatile lets other threads see a reference that
     * one thread has written.
     */
    private static volatile BackgroundJobManager instance = null;

    private JobManager jobManager;
    /**
     * Kept after construction so that updateNetworkSettings notifies the same object the queue was
     * given through networkUtil.
     */
    private JobqueueNetworkUtilImpl mJobqueueNetworkUtilImpl;


    /**
     * The network helper must exist before createJobManager runs, because the builder takes the
     * field's current value; swapping these two lines would configure the queue with null.
     */
    private BackgroundJobManager(Context context) {
    	mJobqueueNetworkUtilImpl = new JobqueueNetworkUtilImpl(context);
    	jobManager = createJobManager(context);
        instance = this;
    }

    /**
     * Double-checked creation: only the first successful call uses its Context, and later calls
     * ignore the argument. If createJobManager throws, instance stays null, so the next call tries
     * again.
     */
    public static BackgroundJobManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BackgroundJobManager.class) {
                if (instance == null) {
                    instance = new BackgroundJobManager(context);
                }
            }
        }
        return instance;
    }


    /**
     * Throws until getInstance(Context) has run in this process.
     */
    public static BackgroundJobManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Job manager not intialized, you must call getInstance(Context context) with context object");
        }
        return instance;
    }


    public JobManager getJobManager() {
        assertGoodState();
        return jobManager;
    }


    public void start() {
        jobManager.start();
    }


    public void stop() {
        jobManager.stop();
    }


    public void clearAll() {
        assertGoodState();
        jobManager.clear();
    }

    /**
     * Clears the stored jobs, then shuts the queue down. getInstance keeps returning this wrapper
     * afterwards.
     */
    public void destroy() {
        assertGoodState();
        jobManager.clear();
        jobManager.destroy();
    }


    public int getPendingJobCount() {
        assertGoodState();
        return jobManager.countReadyJobs();
    }


    /**
     * Cancels asynchronously, with no callback, any job that carries jobId as a tag. With a single
     * tag, TagConstraint.ANY and ALL match the same jobs.
     */
    public void removeJob(String jobId) {
        assertGoodState();
        jobManager.cancelJobsInBackground(null, TagConstraint.ANY, jobId);
    }

    /**
     * Returns before the job is stored, because the library adds it on its own thread.
     */
    public void addJob(UploadJob job) {
        assertGoodState();
        jobManager.addJobInBackground(job);
    }

	public void updateNetworkSettings(Context context) {
		if(mJobqueueNetworkUtilImpl != null){
			mJobqueueNetworkUtilImpl.dispatchNetworkChange(context);
		}
	}


    private final void assertGoodState() {
        if (jobManager == null) {
            throw new IllegalArgumentException("Job manager is not initialized");
        }
    }


    private JobManager createJobManager(Context context) {
        try {
            // At most one consumer thread runs, so queued uploads run one at a time. None is kept
            // once the queue is idle past the 120-second keep-alive set below.
            Configuration.Builder builder = new Configuration.Builder(context).
                    minConsumerCount(0).
                    maxConsumerCount(1).
                    networkUtil(mJobqueueNetworkUtilImpl).customLogger(
                    new CustomLogger() {
                        @Override
                        public boolean isDebugEnabled() {
                            return false;
                        }


                        @Override
                        public void v(String text, Object... args) {
                            //suppress verbose logs
                        }


                        @Override
                        public void d(String text, Object... args) {
                            //suppress debug
                        }


                        @Override
                        public void e(Throwable t, String text, Object... args) {
                            //suppress error
                        }


                        @Override
                        public void e(String text, Object... args) {
                            //suppress error
                        }
                    })
            .consumerKeepAlive(120);
            // API 21 and later use the platform JobScheduler through JobSchedulerService. Older
            // devices need Google Play services for GcmJobService, and without them construction
            // fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            	builder.scheduler(FrameworkJobSchedulerService.createSchedulerFor(context, JobSchedulerService.class), true);
            } else {
                int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                if (resultCode != ConnectionResult.SUCCESS) {
                    AnalyticsUtil.sendAnalyticsLogMessage(context, "ANDROID_A: FATAL", "Required Google Play version is not installed on the phone.", true);
                    // The catch below also handles this exception, so a missing Play services
                    // install sends two analytics messages before the caller sees the error.
                    throw new UnsupportedOperationException("Required Google Play version is not installed on the phone..");
                } else {
                    builder.scheduler(GcmJobSchedulerService.createSchedulerFor(context, GcmJobService.class), true);
                }
            }
            return new JobManager(builder.build());
        } catch (Exception ex) {
            AnalyticsUtil.sendAnalyticsLogMessage(context, "ANDROID_A: FATAL", "Job manager cannot be initialized " + ex.getMessage(), true);
            // Rethrowing the Exception-typed variable compiles without a throws clause because the
            // try block can raise only unchecked exceptions.
            throw ex;
        }

    }
}
