// Stand-in for the Localytics SDK's facade (no registry serves the SDK). It keeps what the app
// tells it, in order: integration, session open and close, uploads, customer id, custom
// dimensions, opted-out state, tagged events with their attributes and the activity pauses and
// resumes handed on; each is logged, and calls() lists them. Only the members the app calls are
// here, with the two enums the in-tree SDK copy names.
package com.localytics.androidx;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Localytics {

    public enum ProfileScope { APPLICATION, ORGANIZATION }

    public enum InAppMessageDismissButtonLocation { LEFT, RIGHT }

    private static final String TAG = "Localytics";
    private static final List<String> calls = new ArrayList<>();

    private Localytics() {
    }

    private static synchronized void keep(String call) {
        Log.i(TAG, call);
        calls.add(call);
    }

    /** What the app has told the SDK so far, one entry a call, in order. */
    public static synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    public static void integrate(Context context) {
        keep("integrate " + context.getApplicationContext().getPackageName());
    }

    public static void openSession() {
        keep("openSession");
    }

    public static void closeSession() {
        keep("closeSession");
    }

    public static void upload() {
        keep("upload");
    }

    public static void setCustomerId(String customerId) {
        keep("setCustomerId " + customerId);
    }

    public static void setCustomDimension(int dimension, String value) {
        keep("setCustomDimension " + dimension + "=" + value);
    }

    public static void setOptedOut(boolean optedOut) {
        keep("setOptedOut " + optedOut);
    }

    /** An event needs a name: one without is dropped with a warning. */
    public static void tagEvent(String eventName, Map<String, String> attributes) {
        if (TextUtils.isEmpty(eventName)) {
            Log.w(TAG, "tagEvent without an event name ignored");
            return;
        }
        keep("tagEvent " + eventName + " " + (attributes == null ? "{}" : new TreeMap<>(attributes)));
    }

    public static void onActivityPaused(Activity activity) {
        keep("onActivityPaused " + activity.getClass().getSimpleName());
    }

    public static void onActivityResumed(Activity activity) {
        keep("onActivityResumed " + activity.getClass().getSimpleName());
    }
}
