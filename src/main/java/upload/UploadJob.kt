/*
 * Base for jobs that turn upload work into WorkManager requests. Subclasses set tag and implement
 * createWorkRequest, and they use the helpers here to build input Data and read the shared backoff
 * delay. An UploadTask round-trips through Data as one JSON string stored under the key params.
 */
package upload

import android.content.ComponentName
import android.content.Context
import androidx.work.Data
import androidx.work.WorkRequest
import com.google.gson.Gson
import com.selrovik.keystone.android.upload.model.UploadTask
import com.selrovik.keystone.android.upload.service.UploadService

abstract class UploadJob {
    /**
     * Reading this before a subclass assigns it throws. FileHashJob assigns it inside
     * createWorkRequest, and ScanJob assigns it at construction.
     */
    protected lateinit var tag: String
    /**
     * Private, so subclasses read it only through getBackoffDelay.
     */
    private var delaySeconds: Long = 10

    companion object {
        private fun UploadTask.toParamsMap(): Map<String, Any> {
            val gson = Gson()
            val jsonString = gson.toJson(this) // Convert object to JSON string

            return mapOf("params" to jsonString) // Store JSON string in Data
        }

        /**
         * Reverses toParamsMap: it reads the params string and lets Gson rebuild the UploadTask
         * from it.
         */
        fun parseParams(data: Data): UploadTask {
            val gson = Gson()
            val jsonString = data.getString("params") // Retrieve JSON string
            return gson.fromJson(jsonString, UploadTask::class.java) // Deserialize into UploadTask
        }


        fun getBackoffDelay(job: UploadJob): Long = job.delaySeconds
    }

    protected fun buildData(params: UploadTask): Data {
        return Data.Builder()
            .putAll(params.toParamsMap()) // Apply all properties
            .build()
    }

    /**
     * Data.Builder.putAll throws IllegalArgumentException for values of types that Data cannot
     * hold.
     */
    protected fun buildDataFromMap(params: Map<String, Any>): Data {
        return Data.Builder()
            .putAll(params) // Apply all properties
            .build()
    }


    fun wrapForRemote(context: Context, updates: Data? = null): Data {
        val componentName = ComponentName(context.packageName, UploadService::class.java.name)

        // Copy the given data and add the remote worker's package and class names
        val dataBuilder = Data.Builder()
        // The given entries go in first, so the two remote-worker keys below override any entries
        // with the same names.
        updates?.let {
            dataBuilder.putAll(it)
        }

        // These are the argument keys RemoteListenableWorker reads to locate the app package and
        // the UploadService component.
        return dataBuilder.putString("androidx.work.impl.workers.RemoteListenableWorker.ARGUMENT_PACKAGE_NAME", componentName.packageName)
            .putString("androidx.work.impl.workers.RemoteListenableWorker.ARGUMENT_CLASS_NAME", componentName.className)
            .build()
    }

    abstract fun createWorkRequest(context: Context): WorkRequest
}
