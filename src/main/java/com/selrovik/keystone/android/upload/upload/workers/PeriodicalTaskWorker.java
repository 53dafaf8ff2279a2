/*
 * Runs periodic tasks as a WorkManager remote worker by handing the application context to the
 * shared task runner, then reporting success.
 */
package com.selrovik.keystone.android.upload.upload.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.multiprocess.RemoteCoroutineWorker;

import kotlin.jvm.internal.Intrinsics;

import kotlin.coroutines.Continuation;

import ue.Tasks;

public final class PeriodicalTaskWorker extends RemoteCoroutineWorker {
    public PeriodicalTaskWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        Intrinsics.checkNotNullParameter(context, "appContext");
        Intrinsics.checkNotNullParameter(workerParameters, "workerParams");
    }

    /**
     * Returns its result directly without suspending, so the continuation is not used.
     */
    @Override
    public Object doRemoteWork(Continuation<? super ListenableWorker.Result> continuation) {
        Tasks.Runner runner = Tasks.runner;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        // Success is reported whenever this call returns, since a thrown exception is not caught
        // here and leaves the method before a result is built.
        runner.runPeriodicTasks(applicationContext);
        ListenableWorker.Result success = ListenableWorker.Result.success();
        Intrinsics.checkNotNullExpressionValue(success, "success()");
        return success;
    }
}
