/*
 * Adds one upload event to the task's upload log, creating a new log when the store has none, and
 * saves it. When a report is due, it drains the mode's pending log maps into one summary object.
 * UploadReporter.reportSingle runs it through the blocking helper with the shared mutex, and a
 * null result means the event was only stored.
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

import kotlin.collections.CollectionsKt;

import org.json.JSONObject;

final class SingleUploadTask extends Lambda implements Function0 {
    final Context context;
    final UploadTask params;
    final UploadEvent event;

    SingleUploadTask(Context context, UploadTask params, UploadEvent event) {
        super(0);
        this.context = context;
        this.params = params;
        this.event = event;
    }

    @Override
    public final JSONObject invoke() {
        JSONObject result = null;
        UploadLogStore logStore = UploadLogStore.Companion.getInstance(this.context);

        // Retrieve the UploadLog from the store or create a new one
        UploadLog uploadLog = logStore.findUploadLog(this.params.getTaskId());
        if (uploadLog == null) {
            uploadLog = new UploadLog(this.params);
        }

        // Add the event to the UploadLog
        uploadLog.addEvent(this.event);
        // Passes the event's finished state as the first flag and false as the second; the batch
        // path passes false and true.
        logStore.saveLog(this.event.isFinished(), false, uploadLog);

        long lastTime;

        // Read before the reset below, so the summary's duration runs from the previous report
        // until now. The single path uses the image timestamps.
        lastTime = this.params.isAutoUpload() ? UploadReporter.getLastAutoImageTime() : UploadReporter.getLastManualImageTime();

        List<FileUploadLogMap> fileLogMapList = logStore.getLogMaps(this.params.isAutoUpload());

        if (UploadReporter.shouldUpload(UploadReporter.INSTANCE, fileLogMapList.size(), lastTime)) {
            if (this.params.isAutoUpload()) {
                UploadReporter.setLastAutoImageTime(System.currentTimeMillis());
            } else {
                UploadReporter.setLastManualImageTime(System.currentTimeMillis());
            }

            logStore.remove(fileLogMapList);
            // A mutable copy is passed because the summary builder clears its list when it
            // finishes.
            result = UploadReporter.buildSummary(UploadReporter.INSTANCE, CollectionsKt.toMutableList(fileLogMapList), lastTime);
        }

        return result;
    }
}
