/*
 * A single injection method, implemented through GeneratedInjector by AppComponent's
 * implementation.
 */
package app.di;

import com.solreno.wdt.MainApplication;

public interface ApplicationInjector {
    void inject(MainApplication app);
}
