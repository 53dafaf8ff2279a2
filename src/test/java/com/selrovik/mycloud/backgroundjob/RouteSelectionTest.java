package com.selrovik.mycloud.backgroundjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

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

/** Route choice of engine M: LAN first, then port forwarding, then the relay. */
@RunWith(AppTestRunner.class)
public class RouteSelectionTest {

    private Application app;
    private AutoBackupRoutePersist routes;
    private RouteSelection selection;
    private UploadParams params;

    @Before
    public void setUp() throws Exception {
        EngineM.newProcess();
        app = RuntimeEnvironment.getApplication();
        routes = AutoBackupRoutePersist.getInstance(app);
        routes.setAccessToken("token");
        selection = new RouteSelection(app, new MyCloudReSTWrapper(), new MyCloudAuthentication(), routes);
        params = Util.createUploadParams(Util.getUUID(), 1, "device-1");
    }

    @After
    public void tearDown() throws Exception {
        EngineM.newProcess();
    }

    @Test
    public void relayIsChosenWhenLanAndPortForwardingAreUnreachable() throws Exception {
        String relay = EngineM.closedPortUrl() + "/relay";
        routes.setRouteLocal(EngineM.closedPortUrl());
        routes.setRoutePf(EngineM.closedPortUrl());
        routes.setRouteProxy(relay);

        assertEquals(RouteType.RELAY, selection.getRoute(params));
        assertEquals(relay, routes.getDeviceURL());
        // A found route tells the callers that a retry is worth it.
        assertTrue(Util.getNewRoutes(params, selection));
    }
}
