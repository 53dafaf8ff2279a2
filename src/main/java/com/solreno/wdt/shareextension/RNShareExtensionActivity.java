package com.solreno.wdt.shareextension;

import com.facebook.react.ReactActivity;

public final class RNShareExtensionActivity extends ReactActivity {

    /**
     * Returns the name of the JavaScript component this activity renders.
     */
    @Override
    protected String getMainComponentName() {
        // This name must match the component name registered on the JavaScript side.
        return "ShareExtension";
    }

    // Swallows an AssertionError thrown by the superclass while pausing
    @Override
    protected void onPause() {
        // Only AssertionError is swallowed. Other errors from the superclass still propagate.
        try {
            super.onPause();
        } catch (AssertionError ignored) {
        }
    }
}
