package com.selrovik.solreno;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import analytics.AnalyticsReporter;
import host.AppTestRunner;
import host.DeviceServer;
import host.ReactBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** B3, engine Q: upload-event logs stored while uploads run with Sumo logging on, sent to the log sink when they end. */
@RunWith(AppTestRunner.class)
public class UploadEventLogTest {

    private static final String M = "WDTransferManager";

    private Application app;
    private DeviceServer device;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        device = EngineQ.start(app);
        ReactBridge.call(M, "toggleSumoLogEnabled", "[true]");
    }

    @After
    public void tearDown() throws Exception {
        EngineQ.stop(device);
    }

    private JSONObject post(String msgId, int n) throws Exception {
        return new JSONObject(EngineQ.await(app, () -> device.logPosts().stream()
                .filter(p -> p.contains("\"" + msgId + "\"")).skip(n).findFirst().orElse(null)));
    }

    private void upload(String... uris) throws Exception {
        StringBuilder files = new StringBuilder();
        for (String uri : uris) {
            files.append(files.length() == 0 ? "" : ",").append("{\"fileId\":\"").append(uri.hashCode())
                    .append("\",\"fileUri\":\"").append(uri).append("\",\"folderId\":\"root\"}");
        }
        ReactBridge.call(M, "setUploadFiles", "[[" + files + "]]");
    }

    @Test
    public void aRefusedBackupsLogReachesTheLogSinkWithItsSizeAndDate() throws Exception {
        Uri photo = EngineQ.photo(app, "DCIM/Camera", "IMG_0001.jpg", 3000);
        long added;
        try (Cursor row = app.getContentResolver().query(photo, new String[] {MediaStore.MediaColumns.DATE_ADDED}, null, null, null)) {
            row.moveToFirst();
            added = row.getLong(0);
        }
        device.fail("/resumable", 409, 1000);

        ReactBridge.call(M, "toggleCameraRollBackup", "[true]");

        JSONObject errors = post("ANDROID_A: TRANSFER_ERRORS", 0);
        JSONObject log = errors.getJSONArray("message").getJSONObject(0);
        assertEquals(errors.toString(), 3000, log.getLong("size"));
        assertEquals(AnalyticsReporter.formatDate(added * 1000), log.getString("cTime"));
        // Every message names the user by the same hash of its id.
        for (String post : device.logPosts()) {
            assertEquals(post, errors.getString("userId"), new JSONObject(post).getString("userId"));
        }
    }

    @Test
    public void sentLogsAreNotSentAgain() throws Exception {
        for (int i = 1; i <= 2; i++) {
            upload(EngineQ.photo(app, "Pictures", "p" + i + ".jpg", 1000 * i).toString());

            assertEquals(1, post("ANDROID_M: TRANSFER_STATISTIC", i - 1).getJSONObject("message").getInt("count"));
        }
    }

    @Test
    public void failedUploadsOfOneKindAreReportedTogether() throws Exception {
        device.fail("/resumable", 409, 1000);

        upload(EngineQ.photo(app, "Pictures", "p1.jpg", 1000).toString(), EngineQ.photo(app, "Pictures", "p2.jpg", 2000).toString());

        JSONArray logs = post("ANDROID_M: TRANSFER_ERRORS", 0).getJSONArray("message");
        assertEquals(1, logs.length());
        assertEquals(2, logs.getJSONObject(0).getInt("similarErrors"));
    }
}
