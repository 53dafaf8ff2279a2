// Stand-in for androidx.work:work-multiprocess's RemoteCoroutineWorker, which Maven Central does
// not serve. Here the worker runs in the app's own process, as a CoroutineWorker does: WorkManager
// calls doWork, which runs the worker's doRemoteWork.
package androidx.work.multiprocess

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Extends CoroutineWorker here, where the library's class extends RemoteListenableWorker.
 */
abstract class RemoteCoroutineWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    abstract suspend fun doRemoteWork(): Result

    final override suspend fun doWork(): Result = doRemoteWork()
}
