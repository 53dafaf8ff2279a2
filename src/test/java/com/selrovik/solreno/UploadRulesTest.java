/*
 * Robolectric tests of route choice and retry rules for uploads, against a DeviceServer that
 * EngineQ starts and stops. route() asks the route manager to update the item and returns the
 * device URL written there. retried() hands an exception to the upload error handler and returns
 * its retry answer, which may also change the item or the stored route. The tests walk from one
 * failing route to the next, and then through status codes and error bodies.
 */
package com.selrovik.solreno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.camera.FileHashUtils;
import app.camera.UploadErrorHandler;
import app.upload.error.RouteNotFoundException;
import app.upload.error.UploadException;
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs;
import com.selrovik.keystone.android.upload.model.UploadItem;

import errors.ApiException;
import host.AppTestRunner;
import host.DeviceServer;
import sdk.rest.RestSdkWrapper;
import upload2.UploadItemRouteKt;
import upload2.UploadRouteManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules engine Q's uploads rest on: which route reaches the device, which failure is retried. */
@RunWith(AppTestRunner.class)
public class UploadRulesTest {

    private Application app;
    private DeviceServer device;
    private UploadRouteManager routes;
    private UploadItem item;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        device = EngineQ.start(app);
        routes = UploadRouteManager.Companion.getInstance(app);
        // A fresh item for each test, carrying a token issued by the device; the 401 case checks
        // that this token gets replaced.
        item = new UploadItem().taskId("m1").deviceId(device.deviceId).accessToken(device.issueToken());
    }

    @After
    public void tearDown() throws Exception {
        EngineQ.stop(device);
    }

    private String route() {
        // The manager writes the chosen URL into the item, along with the device API version.
        UploadItemRouteKt.scheduleRouteUpdate(routes, item);
        return item.getDeviceUrl();
    }

    @Test
    public void localRoutesComeFirstThenPortForwardThenRelay() {
        assertEquals(device.routeUrl("dns"), route());
        // The first route that answers also fills in the device's API version.
        assertEquals("2.10.0-1788", item.getDeviceApiVersion());
        device.fail("/dns/", 404, 1000);
        assertEquals(device.routeUrl("lan"), route());
        device.fail("/lan/", 404, 1000);
        assertEquals(device.routeUrl("pf"), route());
        device.fail("/pf/", 404, 1000);
        assertEquals(device.routeUrl("relay"), route());
        device.fail("/relay/", 404, 1000);
        // Once DNS, LAN, port forward and relay have all failed, no route is left and an exception
        // is thrown.
        assertThrows(RouteNotFoundException.class, this::route);
    }

    private boolean retried(Exception e) {
        return UploadErrorHandler.INSTANCE.handleUploadException(app, e, item, new RestSdkWrapper());
    }

    @Test
    public void failedUploadsAreRetriedOnlyWhenAnotherTryCanWork() {
        String token = item.getAccessToken();
        assertTrue(retried(new ApiException(401, "expired", "u", "", "")));
        // A 401 is retried, and a new token is put on the item first.
        assertNotEquals(token, item.getAccessToken());

        // A file id is set so that the fileNotFound case below can show it being cleared.
        item.fileId("f9");
        assertFalse(retried(new ApiException(404, "{\"key\":\"parentNotFound\"}", "u", "", "")));
        assertTrue(retried(new ApiException(404, "{\"key\":\"fileNotFound\"}", "u", "", "")));
        assertEquals("", item.getFileId());
        // fileInTrash is not retried, but a 400 with any other body is.
        assertFalse(retried(new ApiException(400, "{\"key\":\"fileInTrash\"}", "u", "", "")));
        assertTrue(retried(new ApiException(400, "bad", "u", "", "")));

        assertFalse(retried(new ApiException(507, "full", "u", "", "")));
        // A 507 is not retried, and the item's retry count then reads the status, 507.
        assertEquals(507, item.getRetryCount());

        // A route is chosen first, so there is a stored device URL for the 503 case to clear.
        route();
        assertTrue(retried(new ApiException(503, "busy", "u", "", "")));
        // A 503 is retried, and the stored device URL is emptied.
        assertEquals("", routes.connectionFor(false).getDeviceUrl());

        // With a device API version set, a 409 is not retried.
        item.deviceApiVersion("2.10.0-1788");
        assertFalse(retried(new ApiException(409, "exists", "u", "", "")));
        assertFalse(retried(new UploadException("content:// file not found")));

        // With analytics on, a failure without a message is still handled.
        AutoSettingsPrefs.INSTANCE.setPipHash("salt", app);
        assertTrue(retried(new IllegalStateException()));
    }

    @Test
    public void devicesFromTheFirstHashingVersionOnHashTheirFiles() {
        assertTrue(FileHashUtils.INSTANCE.isDeviceApiVersionSupported("2.10.1-5"));
        // A high build number does not lift 2.9.9 to a supported version.
        assertFalse(FileHashUtils.INSTANCE.isDeviceApiVersionSupported("2.9.9-9999"));
        // Without an API version the portal version decides: from 5.10.0-01 on.
        assertTrue(FileHashUtils.INSTANCE.isVersionCompatible("6.0.0-01", ""));
        // 5.9.9-99 falls below the 5.10.0-01 threshold.
        assertFalse(FileHashUtils.INSTANCE.isVersionCompatible("5.9.9-99", ""));
    }
}
