/*
 * Adds one upload event to the task's existing upload log and, when a batch report is due, drains
 * the pending batch log maps for the task's mode into a JSON array. It runs as a zero-argument
 * function that UploadReporter.reportBatch hands, with the shared mutex, to the blocking helper.
 * The return value is null whenever nothing is reported.
 */
package analytics;

import android.content.Context;

import com.selrovik.keystone.android.upload.analytics.FileUploadLogMap;
import com.selrovik.keystone.android.upload.analytics.UploadEvent;
import com.selrovik.keystone.android.upload.analytics.UploadLog;
import com.selrovik.keystone.android.upload.model.UploadTask;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import storage.UploadLogStore;

import java.util.List;

import org.json.JSONArray;

final class BatchUploadTask extends Lambda implements Function0 {
    final Context context;
    final UploadTask params;
    final UploadEvent event;

    BatchUploadTask(Context context, UploadTask params, UploadEvent event) {
        super(0);
        this.context = context;
        this.params = params;
        this.event = event;
    }

    @Override
    public final JSONArray invoke() {
        JSONArray batchLogs = null;
        UploadLogStore logStore = UploadLogStore.Companion.getInstance(this.context);

        UploadLog uploadLog = logStore.findUploadLog(this.params.getTaskId());
        // Unlike the single path, no log is created here: an unknown task ID drops the event and
        // returns null.
        if (uploadLog == null) {
            return batchLogs;
        }

        uploadLog.addEvent(this.event);
        logStore.saveLog(false, true, uploadLog);

        long lastTime;
        // This is read before the timestamp is reset below, so it still holds the previous report
        // time. The batch path uses the video timestamps, picking auto or manual by the task's
        // mode.
        lastTime = this.params.isAutoUpload() ? UploadReporter.getLastAutoVideoTime() :  UploadReporter.getLastManualVideoTime();

        // Pending batch logs for this upload mode
        List<FileUploadLogMap> logList = logStore.getBatchLogMaps(this.params.isAutoUpload());

        if (UploadReporter.shouldUpload(UploadReporter.INSTANCE, logList.size(), lastTime)) {
            if (this.params.isAutoUpload()) {
                UploadReporter.setLastAutoVideoTime(System.currentTimeMillis());
            } else {
                UploadReporter.setLastManualVideoTime(System.currentTimeMillis());
            }

            logStore.remove(logList);  // Remove the logs from the store before reporting them
            batchLogs = UploadReporter.buildBatchArray(UploadReporter.INSTANCE, this.context, logList);
        }

        return batchLogs;
    }
}
