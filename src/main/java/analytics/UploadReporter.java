/*
 * Gathers upload events into periodic analytics reports: either summaries that total event data by
 * type, or batches of individual log JSON. reportSingle and reportBatch pass SingleUploadTask or
 * BatchUploadTask, with one shared mutex, to the blocking helper. Those tasks store the event and
 * test isUploadDue against one of four class-wide last-report times (auto or manual, image or
 * video). When a report is due, they reset that time, remove the drained logs from UploadLogStore
 * and build the report through the static wrappers. The getAuto and getManual Summary and Batch
 * methods drain whatever is pending at once, with no due check and no timestamp reset.
 */
package analytics;

import android.content.Context;

import com.selrovik.keystone.android.upload.analytics.FileUploadLogMap;
import com.selrovik.keystone.android.upload.analytics.UploadEvent;
import com.selrovik.keystone.android.upload.analytics.UploadEvent.EventType;
import com.selrovik.keystone.android.upload.analytics.UploadLog;
import com.selrovik.keystone.android.upload.model.UploadTask;

import app.media.Util;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.TypeIntrinsics;

import storage.UploadLogStore;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UploadReporter {
    /**
     * All four start at class-load time, so the first due check for each kind measures from then.
     */
    private static long lastManualImageTime = System.currentTimeMillis();
    private static long lastManualVideoTime = System.currentTimeMillis();
    private static long lastAutoImageTime = System.currentTimeMillis();
    private static long lastAutoVideoTime = System.currentTimeMillis();
    /**
     * One lock shared by every reportSingle and reportBatch call, handed to the blocking helper
     * with each task.
     */
    private static Mutex mutex = MutexKt.Mutex(false);

    public static final UploadReporter INSTANCE;

    /**
     * Due when more than an hour has passed since lastTime, or when at least ten logs are pending
     * and more than a minute has passed. For example, 12 logs after 90 s is due through the second
     * test, 3 logs after 30 minutes is not due, and any count after 61 minutes is due.
     */
    private final boolean isUploadDue(int count, long lastTime) {
        long currentTime = System.currentTimeMillis();
        long timeDifference = currentTime - lastTime;

        return (timeDifference > 60 * 60 * 1000) || ((count >= 10) && (timeDifference > 60 * 1000));
    }

    /**
     * Sorts each log into the image map or the video map by isVideo, folds every event into its
     * type's entry with accumulateEvent, and adds up log sizes. The result holds duration in whole
     * seconds since lastTime and count as the size of the whole list, entries with a null log
     * included. It also holds size in whole megabytes, and an images or videos array only when
     * that map has entries. The list is cleared in the finally block, so the callers here pass a
     * toMutableList copy.
     */
    private final JSONObject buildSummaryObject(List logMap, long lastTime) {
        Map<EventType, String> manualImageMap = new EnumMap<>(EventType.class);
        Map<EventType, String> manualVideoMap = new EnumMap<>(EventType.class);

        long summarySize = 0;

        for (Object logObj : logMap) {
            FileUploadLogMap log = (FileUploadLogMap) logObj;
            UploadLog uploadLog = log.getLog();
            if (uploadLog == null) continue;

            Map<EventType, String> eventMap;
            if (uploadLog.isVideo()) {
                eventMap = manualVideoMap;
            } else {
                eventMap = TypeIntrinsics.asMutableMap(manualImageMap);
            }

            summarySize += uploadLog.getSize();

            for (Object eventObj : uploadLog.getEvents()) {
                UploadEvent event = (UploadEvent) eventObj;

                String oldEventData = eventMap.get(event.getType());
                String newEventData = accumulateEvent(event, oldEventData);

                eventMap.put(event.getType(), newEventData);
            }
        }

        JSONObject summaryLog;

        try {
            JSONArray imageSummaries;
            JSONArray videoSummaries;
            summaryLog = new JSONObject();
            summaryLog.put("duration", (System.currentTimeMillis() - lastTime) / 1000);
            summaryLog.put("count", logMap.size());
            // Integer division: a total of 5.5 MB is reported as 5.
            summaryLog.put("size", summarySize / (1024 * 1024));

            if (!manualImageMap.isEmpty()) {
                imageSummaries = toJsonArray(manualImageMap);
                summaryLog.put("images", imageSummaries);
            }
            if (!manualVideoMap.isEmpty()) {
                videoSummaries = toJsonArray(manualVideoMap);
                summaryLog.put("videos", videoSummaries);
            }
        } catch (JSONException e) {
            // On a JSON error the partial summary is dropped and an empty object is returned.
            e.printStackTrace();
            summaryLog = new JSONObject();
        } finally {
            logMap.clear();
        }

        return summaryLog;
    }

    /**
     * Groups logs by their exact set of event types, keeping arrival order within each group. For
     * each group, every log but the last is written with toJson(context, false); the last gets
     * setCount(group size) and toJson(context, true). For example, three logs with the same types
     * give two plain entries and a third carrying count 3. Groups come out in HashMap order, so
     * their order in the array is not fixed.
     */
    private final JSONArray buildBatchLogs(Context context, List list) {
        JSONArray batchLogs = new JSONArray();
        Map<Set<EventType>, List<UploadLog>> batchMap = new HashMap<>();

        for (Object logObj : list) {
            FileUploadLogMap logMap = (FileUploadLogMap) logObj;

            UploadLog log = logMap.getLog();
            if (log == null) continue;

            Set<EventType> eventTypes = log.getEventTypes();
            if (batchMap.containsKey(eventTypes)) {
                List<UploadLog> logsList = batchMap.get(eventTypes);
                logsList.add(log);
            } else {
                List<UploadLog> logsList = new LinkedList<>();
                logsList.add(log);
                batchMap.put(eventTypes, logsList);
            }
        }

        for (List<UploadLog> logVals : batchMap.values()) {
            int logsSize = logVals.size();
            for (int i = 0; i < logsSize - 1; i++) {
                UploadLog log = logVals.get(i);
                JSONObject jsonObject = log.toJson(context, false);
                batchLogs.put(jsonObject);
            }

            // Each group holds at least one log, because a list is created only when a log is
            // added, so this index is never -1.
            UploadLog log = logVals.get(logVals.size() - 1);
            log.setCount(logVals.size());
            JSONObject jsonObject = log.toJson(context, true);
            batchLogs.put(jsonObject);
        }

        return batchLogs;
    }

    /**
     * Turns each accumulated count:duration:size string into TYPE:count:seconds:megabytes, using
     * integer division by 1000 and by 1024*1024. For example, "3:6000:4194304" becomes TYPE:3:6:4,
     * where TYPE is the event type's string form.
     */
    private final JSONArray toJsonArray(Map<EventType, String> map) {

        JSONArray eventLogs = new JSONArray();

        Set<EventType> eventTypeSet = map.keySet();
        for (EventType eventType : eventTypeSet) {
            String s = map.get(eventType);
            Intrinsics.checkNotNull(s);
            CharSequence charSequence = (CharSequence) s;
            Regex regex = new Regex(":");
            String[] stringArray = regex.split(charSequence, 0).toArray(new String[0]);
            long seconds = Long.parseLong(stringArray[1]) / 1000;
            long mb = Long.parseLong(stringArray[2]) / (1024 * 1024);
            String count = stringArray[0];

            String summary = eventType + ":" + count + ":" + seconds + ":" + mb;
            eventLogs.put(summary);
        }

        return eventLogs;

    }


    static {
        // The single instance is created at class load, and the constructor is private.
        UploadReporter reporter = new UploadReporter();
        INSTANCE = reporter;
    }

    private UploadReporter() {
    }

    // Records the event and returns a summary once one is due, otherwise null
    public final JSONObject reportSingle(Context context, UploadTask params, UploadEvent event) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(params, "params");
        Intrinsics.checkNotNullParameter(event, "event");

        // Run the work under the shared mutex
        Object results = Util.INSTANCE.runBlockingOperation(mutex, new SingleUploadTask(context, params, event));
        return (JSONObject) results;
    }

    /**
     * Drains the auto non-batch log maps into a summary timed from lastAutoImageTime, which is
     * read but not reset. Returns null when the store returns none.
     */
    public final JSONObject getAutoSummary(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        UploadLogStore logStore = UploadLogStore.Companion.getInstance(context);
        List<FileUploadLogMap> fileUploadLogMap = logStore.getLogMaps(true);
        JSONObject autoSummary = null;

        if (!fileUploadLogMap.isEmpty()) {
            logStore.remove(fileUploadLogMap);
            List<FileUploadLogMap> uploadLogMapList = CollectionsKt.toMutableList(fileUploadLogMap);
            autoSummary = buildSummaryObject(uploadLogMapList, lastAutoImageTime);
        }

        return autoSummary;
    }

    /**
     * The manual counterpart of getAutoSummary, timed from lastManualImageTime.
     */
    public final JSONObject getManualSummary(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        UploadLogStore logStore = UploadLogStore.Companion.getInstance(context);
        List<FileUploadLogMap> fileUploadLogMap = logStore.getLogMaps(false);
        JSONObject manualSummary = null;

        if (!fileUploadLogMap.isEmpty()) {
            logStore.remove(fileUploadLogMap);
            List<FileUploadLogMap> uploadLogMapList = CollectionsKt.toMutableList(fileUploadLogMap);
            manualSummary = buildSummaryObject(uploadLogMapList, lastManualImageTime);
        }
        return manualSummary;
    }

    /**
     * Drains the auto batch log maps with no due check and returns null when there are none. The
     * list is passed as it is, because buildBatchLogs does not clear it.
     */
    public final JSONArray getAutoBatch(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");


        UploadLogStore logStore = UploadLogStore.Companion.getInstance(context);
        List<FileUploadLogMap> fileUploadLogMap = logStore.getBatchLogMaps(true);
        JSONArray autoBatch = null;

        if (!fileUploadLogMap.isEmpty()) {
            logStore.remove(fileUploadLogMap);
            autoBatch = buildBatchLogs(context, fileUploadLogMap);
        }

        return autoBatch;
    }

    /**
     * The manual counterpart of getAutoBatch.
     */
    public final JSONArray getManualBatch(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");


        UploadLogStore logStore = UploadLogStore.Companion.getInstance(context);
        List<FileUploadLogMap> fileUploadLogMap = logStore.getBatchLogMaps(false);
        JSONArray manualBatch = null;

        if (!fileUploadLogMap.isEmpty()) {
            logStore.remove(fileUploadLogMap);
            manualBatch = buildBatchLogs(context, fileUploadLogMap);
        }

        return manualBatch;
    }

    /**
     * Returns the drained batch array when a report is due; otherwise returns null, including when
     * the task has no stored log.
     */
    public final JSONArray reportBatch(Context context, UploadTask params, UploadEvent event) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(params, "params");
        Intrinsics.checkNotNullParameter(event, "event");

        Object results = Util.INSTANCE.runBlockingOperation(mutex, new BatchUploadTask(context, params, event));
        JSONArray batchLogs = (JSONArray) results;

        return batchLogs;
    }

    /**
     * Keeps a running count:duration:size string for each event type, starting from zero when
     * eventData is null. For example, "2:5000:3145728" plus an event with duration 1000 and size
     * 1048576 gives "3:6000:4194304".
     */
    private final String accumulateEvent(UploadEvent event, String eventData) {
        long duration = 0;
        long size = 0;
        String[] eventInfo;
        int count = 0;

        if (eventData != null) {
            eventInfo = new Regex(":").split((CharSequence) eventData, 0).toArray(new String[0]);
            count = Integer.parseInt(eventInfo[0]);
            duration = Long.parseLong(eventInfo[1]);
            size = Long.parseLong(eventInfo[2]);
        }

        count = count + 1;
        duration = duration + event.getDuration();
        size = size + event.getSize();
        eventData = count + ":" + duration + ":" + size;

        return eventData;
    }

    /**
     * These static wrappers let the task classes reach the private methods through the single
     * instance.
     */
    public static final boolean shouldUpload(UploadReporter reporter, int count, long lastTime) {
        return reporter.isUploadDue(count, lastTime);
    }

    public static final JSONObject buildSummary(UploadReporter reporter, List list, long lastTime) {
        return reporter.buildSummaryObject(list, lastTime);
    }

    public static final JSONArray buildBatchArray(UploadReporter reporter, Context context, List list) {
        return reporter.buildBatchLogs(context, list);
    }

    public static final long getLastAutoImageTime() {
        return lastAutoImageTime;
    }

    /**
     * Each setter is called by a task with the current time just before it drains the store.
     */
    public static final void setLastAutoImageTime(long time) {
        lastAutoImageTime = time;
    }

    public static final long getLastAutoVideoTime() {
        return lastAutoVideoTime;
    }

    public static final void setLastAutoVideoTime(long time) {
        lastAutoVideoTime = time;
    }

    public static final long getLastManualImageTime() {
        return lastManualImageTime;
    }

    public static final void setLastManualImageTime(long time) {
        lastManualImageTime = time;
    }

    public static final long getLastManualVideoTime() {
        return lastManualVideoTime;
    }

    public static final void setLastManualVideoTime(long time) {
        lastManualVideoTime = time;
    }
}
