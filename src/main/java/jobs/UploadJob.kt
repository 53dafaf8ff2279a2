/*
 * The two calls an upload strategy must provide, each given a Context and the UploadCallback for
 * that upload.
 */
package jobs

import android.content.Context
import app.upload.UploadCallback

/**
 * One upload strategy: upload sends the file, synchronize updates the metadata of a file already
 * on the device.
 */
interface UploadJob {
    fun upload(context: Context, callback: UploadCallback)

    fun synchronize(context: Context, callback: UploadCallback)
}
