/*
 * Tests EngineM's RouteSelection against DeviceServer, which offers lan, pf and relay routes. The
 * first test calls getRoute three times on one selection and one AutoBackupRoutePersist. Before
 * each later call it zeroes the route scan time and arranges failures on the routes that should be
 * skipped, then checks both the RouteType returned and the device URL persisted. The second test
 * has every device request answer 401 and expects NO_ROUTE. setUp and tearDown reset the engine's
 * singletons so that persisted routes don't leak between tests.
 */
package com.selrovik.mycloud.backgroundjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selrovik.mycloud.backgroundjob.model.BackupSettings;
import com.selrovik.mycloud.backgroundjob.upload.UploadParams;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.auth.MyCloudAuthentication;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.connection.AutoBackupRoutePersist;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.connection.RouteSelection;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.connection.RouteType;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.rest.MyCloudReSTWrapper;
import com.selrovik.mycloud.backgroundjob.utils.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import host.AppTestRunner;
import host.DeviceServer;

/** Route choice of engine M: the device service's routes, tried LAN first, then port forwarding, then the relay. */
@RunWith(AppTestRunner.class)
public class RouteSelectionTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        EngineM.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        EngineM.newProcess();
    }

    @Test
    public void routesAreTriedLanThenPortForwardingThenRelay() throws Exception {
        try (DeviceServer device = DeviceServer.start()) {
            device.trust();
            BackupSettings.setDeviceServiceURL(device.url(), app);
            // The same persist object is handed to RouteSelection and read back after each
            // getRoute, since the chosen route's URL ends up there.
            AutoBackupRoutePersist routes = AutoBackupRoutePersist.getInstance(app);
            routes.setAccessToken(device.issueToken());
            RouteSelection selection = new RouteSelection(app, new MyCloudReSTWrapper(), new MyCloudAuthentication(),
                    routes);
            UploadParams params = Util.createUploadParams(Util.getUUID(), 1, device.deviceId);

            assertEquals(RouteType.LOCAL, selection.getRoute(params));
            assertEquals(device.routeUrl("lan"), routes.getDeviceURL());

            // The scan time is set to 0 so this call examines the routes again; with one failure
            // on /lan/, PF is the expected answer.
            routes.setRouteScanTime(0);
            device.fail("/lan/", 503, 1);
            assertEquals(RouteType.PF, selection.getRoute(params));
            assertEquals(device.routeUrl("pf"), routes.getDeviceURL());

            routes.setRouteScanTime(0);
            // Both the LAN and the PF paths fail once, which leaves only the relay.
            device.fail("/lan/", 503, 1);
            device.fail("/pf/", 503, 1);
            assertEquals(RouteType.RELAY, selection.getRoute(params));
            assertEquals(device.routeUrl("relay"), routes.getDeviceURL());

            // A route found again tells the callers that a retry is worth it.
            assertTrue(Util.getNewRoutes(params, selection));
        }
    }

    @Test
    public void aDeviceThatKeepsRefusingRenewedTokensGivesNoRoute() throws Exception {
        try (DeviceServer device = DeviceServer.start()) {
            EngineM.signedInWithAutoBackup(app, device);
            AutoBackupRoutePersist routes = AutoBackupRoutePersist.getInstance(app);
            routes.setAccessToken(device.issueToken());
            RouteSelection selection = new RouteSelection(app, new MyCloudReSTWrapper(), new MyCloudAuthentication(),
                    routes);
            UploadParams params = Util.createUploadParams(Util.getUUID(), 1, device.deviceId);
            // Integer.MAX_VALUE failures means every device request gets 401, however many times
            // the token is renewed.
            device.fail("/device/v2/device/", 401, Integer.MAX_VALUE);

            assertEquals(RouteType.NO_ROUTE, selection.getRoute(params));
        }
    }
}
