// Stand-in for the Localytics SDK facade (not served by any registry). It keeps what it is told:
// the integration context, whether a session is open, and the tagged events, which upload()
// hands on as sent. Only the members the app calls are here.
package com.localytics.androidx;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Localytics {

    private static final String TAG = "Localytics";
    private static Context appContext;
    private static boolean sessionOpen;
    private static final List<Map<String, String>> queued = new ArrayList<>();
    private static final List<Map<String, String>> sent = new ArrayList<>();

    private Localytics() {
    }

    public static synchronized void integrate(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized void openSession() {
        sessionOpen = true;
    }

    public static synchronized void closeSession() {
        sessionOpen = false;
    }

    public static synchronized void tagEvent(String eventName, Map<String, String> attributes) {
        Map<String, String> event = new HashMap<>(attributes);
        event.put("event", eventName);
        queued.add(event);
    }

    public static synchronized void upload() {
        Log.i(TAG, "upload of " + queued.size() + " events, session open: " + sessionOpen);
        sent.addAll(queued);
        queued.clear();
    }
}
