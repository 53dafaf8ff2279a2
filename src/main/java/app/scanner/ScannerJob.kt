/*
 * A job-queue job that runs one backup cycle of AutoBackupService2 at auto-backup priority.
 * Nothing happens when the job is added or cancelled.
 */
package app.scanner

import app.autobackup.AutoBackupService2
import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.selrovik.keystone.android.upload.upload.enums.JobPriority

/** Runs one auto-backup cycle (scan, dedup, enqueue); tagged "SCAN", the tag the service cancels. */
class ScannerJob : Job(Params(JobPriority.AUTOBACKUP.priority).addTags("SCAN")) {
    override fun onAdded() {}

    override fun onRun() {
        AutoBackupService2.getInstance(applicationContext).runBackupCycle()
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {}

    /**
     * Returns CANCEL whatever the run count, so a cycle that throws is dropped instead of retried.
     */
    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int) = RetryConstraint.CANCEL
}
