package com.selrovik.solreno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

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

/** Engine Q's upload-event logs: stored while uploads run with Sumo logging on, sent when they end. */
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

    /** The n-th upload statistic of this kind ("ANDROID_A" auto, "ANDROID_M" manual) the log sink received. */
    private JSONObject statistic(String kind, int n) throws Exception {
        return new JSONObject(EngineQ.await(app, () -> device.logPosts().stream()
                .filter(p -> p.contains("\"" + kind + ": TRANSFER_STATISTIC\"")).skip(n).findFirst().orElse(null)));
    }

    @Test
    public void backupSendsItsUploadEventLogToSumo() throws Exception {
        EngineQ.photo(app, "DCIM/Camera", "IMG_0001.jpg", 3000);

        ReactBridge.call(M, "toggleCameraRollBackup", "[true]");

        JSONObject summary = statistic("ANDROID_A", 0).getJSONObject("message");
        System.out.println(device.logPosts());
        assertEquals(1, summary.getInt("count"));
        assertEquals(0, summary.getInt("size"));
        String images = summary.getJSONArray("images").toString();
        for (String event : new String[] {"ADDED", "HASHED", "PREPARED", "CREATED", "COMMITTED"}) {
            assertTrue(images, images.contains("\"" + event + ":1:"));
        }
    }

    @Test
    public void sentLogsAreNotSentAgain() throws Exception {
        for (int i = 1; i <= 2; i++) {
            Uri photo = EngineQ.photo(app, "Pictures", "p" + i + ".jpg", 1000 * i);
            ReactBridge.call(M, "setUploadFiles", "[[{\"fileId\":\"m" + i + "\",\"fileUri\":\"" + photo + "\",\"folderId\":\"root\"}]]");

            assertEquals(1, statistic("ANDROID_M", i - 1).getJSONObject("message").getInt("count"));
        }
    }

    @Test
    public void failedUploadsOfOneKindAreReportedTogether() throws Exception {
        ReactBridge.call(M, "setUploadFiles", "[[{\"fileId\":\"g1\",\"fileUri\":\"content://media/external/images/media/98\",\"folderId\":\"root\"},"
                + "{\"fileId\":\"g2\",\"fileUri\":\"content://media/external/images/media/99\",\"folderId\":\"root\"}]]");

        String errors = EngineQ.await(app, () -> device.logPosts().stream()
                .filter(p -> p.contains("\"ANDROID_M: TRANSFER_ERRORS\"")).findFirst().orElse(null));
        System.out.println(device.logPosts());
        JSONArray details = new JSONObject(errors).getJSONArray("message");
        assertEquals(1, details.length());
        assertEquals(2, details.getJSONObject(0).getInt("similarErrors"));
    }
}
