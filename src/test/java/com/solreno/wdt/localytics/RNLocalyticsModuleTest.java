/*
 * Drives the Localytics bridge module, created through its package as the app does, and compares
 * the ordered calls that reached Localytics against expected strings. Localytics.calls keeps every
 * call of the process, so each test counts them first and only looks at the ones made afterwards.
 */
package com.solreno.wdt.localytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.localytics.androidx.Localytics;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(host.AppTestRunner.class)
public class RNLocalyticsModuleTest {

    private ReactApplicationContext context;
    private RNLocalyticsModule module;
    /**
     * Number of recorded calls before this test, where the view returned by newCalls begins.
     */
    private int seen;

    @Before
    public void setUp() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Created as MainApplication's package list creates it.
        module = (RNLocalyticsModule) new RNLocalyticsPackage().createNativeModules(context).get(0);
        seen = Localytics.calls().size();
    }

    private List<String> newCalls() {
        List<String> calls = Localytics.calls();
        // A view over the shared list from seen onward, read after the calls under test.
        return calls.subList(seen, calls.size());
    }

    @Test
    public void enabledModuleHandsEventsCustomerAndDimensionToTheSdkInOrder() {
        // Before setEnabled(true) both calls are dropped, not queued: neither appears later.
        module.tagEvent(JavaOnlyMap.of("eventName", "Early", "attributes", new JavaOnlyMap()));
        module.setCustomerId("early");

        module.setEnabled(true);
        module.tagEvent(JavaOnlyMap.of("eventName", "Share", "attributes", JavaOnlyMap.of("Kind", "photo", "Count", 3.0)));
        module.setCustomerId("user-1");
        module.setCustomDimension(0, "Pro");

        // Enabling first integrates with the app's package name and then opts in; the event's
        // attributes come through as a map, and a custom dimension is written as index=value.
        assertEquals(Arrays.asList("integrate " + context.getPackageName(), "setOptedOut false",
                "tagEvent Share {Count=3.0, Kind=photo}", "setCustomerId user-1", "setCustomDimension 0=Pro"), newCalls());
    }

    @Test
    public void setEnabledFalseOptsOutAndTrueAgainOptsBackInWithoutReintegrating() {
        module.setEnabled(true);
        module.setEnabled(false);
        // Turning back on only clears the opt-out; integrate happens once.
        module.setEnabled(true);

        assertEquals(Arrays.asList("integrate " + context.getPackageName(), "setOptedOut false",
                "setOptedOut true", "setOptedOut false"), newCalls());
    }

    @Test
    public void eventWithoutNameIsDroppedAndLaterEventsStillGo() {
        module.setEnabled(true);
        // No eventName: the event is dropped without throwing, so the next event still goes
        // through.
        module.tagEvent(JavaOnlyMap.of("attributes", JavaOnlyMap.of("Kind", "photo")));
        module.tagEvent(JavaOnlyMap.of("eventName", "Open", "attributes", new JavaOnlyMap()));

        assertEquals(Arrays.asList("integrate " + context.getPackageName(), "setOptedOut false",
                "tagEvent Open {}"), newCalls());
    }

    @Test
    public void hostPauseAndResumeReachTheSdkOnlyOnceEnabled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A resume before enabling is not passed on; afterwards pause and resume reach the SDK
        // with the activity's simple class name.
        context.onHostResume(activity);
        module.setEnabled(true);
        context.onHostPause();
        context.onHostResume(activity);

        assertEquals(Arrays.asList("integrate " + context.getPackageName(), "setOptedOut false",
                "onActivityPaused Activity", "onActivityResumed Activity"), newCalls());
    }
}
