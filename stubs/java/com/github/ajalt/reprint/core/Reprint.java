// Stand-in for the Reprint fingerprint library (not served by any registry). The app only
// initialises it at start; the fingerprint package that would use it is itself a stand-in.
package com.github.ajalt.reprint.core;

import android.content.Context;

public final class Reprint {

    private static Context appContext;

    private Reprint() {
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }
}
