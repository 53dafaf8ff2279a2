package com.solreno.wdt.shareextension;

import com.facebook.react.ReactActivity;

/**
 * React activity that hosts the ShareExtension JavaScript component.
 */
public class MyCloudActivity extends ReactActivity {

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "ShareExtension";
    }
}
