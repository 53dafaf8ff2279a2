/*
 * Produces a file hash for WorkManager callers, reusing the hash passed in or computing one from
 * the file URI. The work always returns Result.success; the outcome is carried in the output's
 * success flag, and the start time is recorded first so it is present either way.
 */
package com.selrovik.keystone.android.upload.upload.workers

import android.content.Context
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.multiprocess.RemoteCoroutineWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.media.FileHashResolver

class FileHashWorker(appContext: Context, workerParams: WorkerParameters) :
        RemoteCoroutineWorker(appContext, workerParams) {

    override suspend fun doRemoteWork(): Result {
        val builder = Data.Builder()
        return withContext(Dispatchers.IO) {
            try {
                builder.putLong("started", System.currentTimeMillis())
                var hash = inputData.getString("hash")
                if (hash == null || hash.isEmpty()) {
                    // A missing fileUri throws here and ends as success false with no hash in the
                    // output.
                    hash = FileHashResolver.INSTANCE.hashFromUri(applicationContext, inputData.getString("fileUri")!!)
                }
                builder.putString("hash", hash)
                builder.putBoolean("success", true)
                Result.success(builder.build())
            } catch (e: Exception) {
                builder.putBoolean("success", false)
                Result.success(builder.build())
            }
        }
    }
}
