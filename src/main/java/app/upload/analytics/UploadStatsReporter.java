/*
 * Accumulates per-file upload event logs in UploadDatabase and decides when to turn them into
 * analytics payloads. One path, recordEventAndBuildReport and the flush*Summary methods, reads
 * getUploadLogs and builds an aggregate summary object; the other, recordEventAndFlushDetails and
 * the flush*Details methods, reads getUploadLogsOfType and builds an array of per-log JSON. Each
 * path keeps its own pair of static timestamps, one per category chosen by a boolean (the item's
 * isTrashed flag when recording), and a record method resets its timestamp only when shouldReport
 * lets a batch go out.
 */
package app.upload.analytics;

import android.content.Context;

import analytics.UploadEventLog;
import app.upload.db.UploadDatabase;
import com.selrovik.keystone.android.upload.analytics.FileUploadLogMap;
import com.selrovik.keystone.android.upload.analytics.UploadEvent;
import com.selrovik.keystone.android.upload.model.UploadItem;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UploadStatsReporter {
    /**
     * All four clocks start at class load, so the first batch can go out an hour after that, or a
     * minute after it once ten logs are pending.
     */
    private static long lastPhotoReportTime = System.currentTimeMillis();
    private static long lastVideoReportTime = System.currentTimeMillis();
    private static long lastPhotoSyncTime = System.currentTimeMillis();
    private static long lastVideoSyncTime = System.currentTimeMillis();

    // Report after an hour, or after a minute once at least 10 logs are pending.
    private static boolean shouldReport(int eventCount, long lastReportTime) {
        // Example: 5 pending logs 90 s after the last report gives false; 10 logs at the same age
        // gives true; 0 logs after 2 h gives true.
        long elapsed = System.currentTimeMillis() - lastReportTime;
        return elapsed > 3600000 || (eventCount >= 10 && elapsed > 60000);
    }

    // Entries are kept as "count:duration:size".
    private static String mergeEventCounts(UploadEvent event, String existing) {
        // A null entry starts from zeros; otherwise it must hold three colon-separated numbers or
        // parsing throws. Example: "2:3000:500" plus an event of duration 1500 and size 200
        // becomes "3:4500:700".
        int count = 0;
        long duration = 0;
        long size = 0;
        if (existing != null) {
            String[] parts = existing.split(":");
            count = Integer.parseInt(parts[0]);
            duration = Long.parseLong(parts[1]);
            size = Long.parseLong(parts[2]);
        }
        return (count + 1) + ":" + (duration + event.getDuration()) + ":" + (size + event.getSize());
    }

    private static JSONArray buildMediaSummaries(Map<UploadEvent.EventType, String> map) {
        JSONArray summaries = new JSONArray();
        for (UploadEvent.EventType key : map.keySet()) {
            String[] parts = map.get(key).split(":");
            // Durations become whole seconds and sizes whole mebibytes, truncating, so
            // "3:4500:700" becomes TYPE:3:4:0; entry order follows HashMap iteration.
            long durationSec = Long.parseLong(parts[1]) / 1000L;
            long sizeMB = Long.parseLong(parts[2]) / 1048576L;
            String entry = key + ":" + parts[0] + ":" + durationSec + ":" + sizeMB;
            summaries.put(entry);
        }
        return summaries;
    }

    private static JSONArray buildDetailedLogs(Context context, List<FileUploadLogMap> fileLogs) {
        JSONArray logs = new JSONArray();
        // Logs are grouped by equal errorTypes() sets, relying on their equals and hashCode
        // staying fixed while the map is built.
        Map<Set<?>, List<UploadEventLog>> grouped = new HashMap<>();

        for (FileUploadLogMap fileLog : fileLogs) {
            UploadEventLog log = fileLog.fileUploadLog;
            Set<?> eventTypes = log.errorTypes();
            if (grouped.containsKey(eventTypes)) {
                grouped.get(eventTypes).add(log);
            } else {
                List<UploadEventLog> group = new LinkedList<>();
                group.add(log);
                grouped.put(eventTypes, group);
            }
        }

        for (List<UploadEventLog> group : grouped.values()) {
            // Every group holds at least one log, so taking the last is safe; all but the last are
            // written plainly and the last carries the group size, e.g. a group of three gives two
            // plain entries and one with count 3 and the true flag.
            for (int i = 0; i < group.size() - 1; i++) {
                logs.put(group.get(i).toJson(context, false));
            }
            UploadEventLog lastLog = group.get(group.size() - 1);
            lastLog.setSimilarErrorCount(group.size());
            logs.put(lastLog.toJson(context, true));
        }
        return logs;
    }

    private static JSONObject buildSummary(List<FileUploadLogMap> fileLogs, long lastTime) {
        JSONObject result = new JSONObject();
        Map<UploadEvent.EventType, String> imageMap = new HashMap<>();
        Map<UploadEvent.EventType, String> videoMap = new HashMap<>();
        long totalSize = 0;

        for (FileUploadLogMap fileLog : fileLogs) {
            UploadEventLog log = fileLog.fileUploadLog;
            Map<UploadEvent.EventType, String> target = log.isVideo() ? videoMap : imageMap;
            totalSize += log.getSize();
            for (UploadEvent event : log.getEvents()) {
                String existing = target.get(event.getType());
                target.put(event.getType(), mergeEventCounts(event, existing));
            }
        }

        try {
            // Duration is whole seconds since lastTime, and size is the total over all logs in
            // whole mebibytes, truncated.
            result.put("duration", (System.currentTimeMillis() - lastTime) / 1000L);
            result.put("count", fileLogs.size());
            result.put("size", totalSize / 1048576L);
            if (!imageMap.isEmpty()) {
                result.put("images", buildMediaSummaries(imageMap));
            }
            if (!videoMap.isEmpty()) {
                result.put("videos", buildMediaSummaries(videoMap));
            }
        } catch (JSONException e) {
            // A JSONException only prints a stack trace, leaving a possibly partial result.
            e.printStackTrace();
        }

        // Empties the list passed in, so the caller cannot reuse it afterwards.
        fileLogs.clear();
        return result;
    }

    static JSONObject flushVideoSummary(Context context) {
        UploadDatabase uploadDatabase = UploadDatabase.FACTORY.getInstance(context);
        List<FileUploadLogMap> logs = uploadDatabase.getUploadLogs(true);
        if (logs == null || logs.isEmpty()) {
            return null;
        }
        // Logs are removed before buildSummary runs because buildSummary empties the list. The
        // report time is not moved here.
        uploadDatabase.saveUploadLogs(logs);
        // The summary's duration runs from the last recorded video report time.
        return buildSummary(logs, lastVideoReportTime);
    }

    static JSONObject flushImageSummary(Context context) {
        UploadDatabase uploadDatabase = UploadDatabase.FACTORY.getInstance(context);
        List<FileUploadLogMap> logs = uploadDatabase.getUploadLogs(false);
        if (logs == null || logs.isEmpty()) {
            return null;
        }
        // Same steps as flushVideoSummary, with the false category and the photo report time.
        uploadDatabase.saveUploadLogs(logs);
        return buildSummary(logs, lastPhotoReportTime);
    }

    /**
     * Static synchronized, so this method and recordEventAndFlushDetails serialize on the class
     * lock.
     */
    static synchronized JSONObject recordEventAndBuildReport(Context context, UploadItem item, UploadEvent event) {
        UploadDatabase uploadDatabase = UploadDatabase.FACTORY.getInstance(context);
        // The task's existing log is extended, or a new one is created from the item, and saved
        // with the event's finished flag before the pending logs are counted.
        UploadEventLog eventLog = uploadDatabase.getUploadLog(item.getTaskId());
        if (eventLog == null) {
            eventLog = new UploadEventLog(item);
        }
        eventLog.addEvent(event);
        uploadDatabase.saveUploadLog(event.isFinished(), false, eventLog);

        long lastTime = item.isTrashed() ? lastVideoReportTime : lastPhotoReportTime;
        List<FileUploadLogMap> logs = uploadDatabase.getUploadLogs(item.isTrashed());

        if (!shouldReport(logs.size(), lastTime)) {
            return null;
        }

        // The timestamp is reset before building, but buildSummary receives the earlier lastTime,
        // so the duration covers the whole interval, e.g. 7200 when the previous report was two
        // hours ago.
        if (item.isTrashed()) {
            lastVideoReportTime = System.currentTimeMillis();
        } else {
            lastPhotoReportTime = System.currentTimeMillis();
        }
        uploadDatabase.saveUploadLogs(logs);
        return buildSummary(logs, lastTime);
    }

    /**
     * Mirrors flushVideoSummary on the detail path; no sync timestamp is touched.
     */
    static JSONArray flushVideoDetails(Context context) {
        UploadDatabase uploadDatabase = UploadDatabase.FACTORY.getInstance(context);
        List<FileUploadLogMap> logs = uploadDatabase.getUploadLogsOfType(true);
        if (logs == null || logs.isEmpty()) {
            return null;
        }
        uploadDatabase.saveUploadLogs(logs);
        return buildDetailedLogs(context, logs);
    }

    static JSONArray flushImageDetails(Context context) {
        UploadDatabase uploadDatabase = UploadDatabase.FACTORY.getInstance(context);
        List<FileUploadLogMap> logs = uploadDatabase.getUploadLogsOfType(false);
        if (logs == null || logs.isEmpty()) {
            return null;
        }
        uploadDatabase.saveUploadLogs(logs);
        return buildDetailedLogs(context, logs);
    }

    static synchronized JSONArray recordEventAndFlushDetails(Context context, UploadItem item, UploadEvent event) {
        UploadDatabase uploadDatabase = UploadDatabase.FACTORY.getInstance(context);
        UploadEventLog eventLog = uploadDatabase.getUploadLog(item.getTaskId());
        eventLog.addEvent(event);
        uploadDatabase.saveUploadLog(false, true, eventLog);

        // Uses the sync timestamps rather than the report ones, so summary and detail batches are
        // timed independently.
        long lastTime = item.isTrashed() ? lastVideoSyncTime : lastPhotoSyncTime;
        List<FileUploadLogMap> logs = uploadDatabase.getUploadLogsOfType(item.isTrashed());

        if (!shouldReport(logs.size(), lastTime)) {
            return null;
        }

        if (item.isTrashed()) {
            lastVideoSyncTime = System.currentTimeMillis();
        } else {
            lastPhotoSyncTime = System.currentTimeMillis();
        }
        uploadDatabase.saveUploadLogs(logs);
        return buildDetailedLogs(context, logs);
    }
}
