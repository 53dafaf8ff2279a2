/*
 * Checks the Localytics calls the app makes over its lifecycle. With the Sumo logging setting
 * stored, a repeated MainApplication.onCreate must integrate and open a session. A full
 * MainActivity setup followed by destroy must then end with an upload and then closeSession.
 */
package analytics2;

import static org.junit.Assert.assertEquals;

import com.localytics.androidx.Localytics;
import com.selrovik.keystone.android.upload.model.AutoSettingsStore;
import com.solreno.wdt.MainActivity;
import com.solreno.wdt.MainApplication;

import java.util.Arrays;
import java.util.List;

import host.AppTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The analytics session: opened when the app starts, closed when its main activity is destroyed. */
@RunWith(AppTestRunner.class)
public class AnalyticsSessionTest {

    @Test
    public void sessionOpensAtStartAndClosesWithMainActivity() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // This run started with Sumo logging off (a new install): no session was opened.
        int before = Localytics.calls().size();
        AutoSettingsStore.INSTANCE.setSumologEnabled(true, app);
        // The next start, with the setting stored, opens one.
        app.onCreate();
        List<String> calls = Localytics.calls();
        // Slicing from before compares only the calls made by this onCreate, and the slice must be
        // exactly these two calls in this order.
        assertEquals(Arrays.asList("integrate com.solreno.wdt", "openSession"), calls.subList(before, calls.size()));

        Robolectric.buildActivity(MainActivity.class).setup().destroy();

        calls = Localytics.calls();
        // Only the last two calls are checked, so the activity may make other calls before them.
        assertEquals(Arrays.asList("upload", "closeSession"), calls.subList(calls.size() - 2, calls.size()));
    }
}
