package host;

import com.solreno.wdt.MainActivity;
import com.solreno.wdt.MainApplication;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: starts the app under Robolectric from its manifest, launches MainActivity,
 * then plays JavaScript's part. System properties:
 * <ul>
 * <li>{@code call}: calls separated by ';', each "Module.method [JSON arguments]", for example
 * {@code Clipboard.setString ["hi"]; Clipboard.getString []};</li>
 * <li>{@code broadcast}: an intent action delivered to the app's receivers first.</li>
 * </ul>
 * It prints what each promise or callback returned and each event the app emitted.
 */
public final class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(App.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** One run of the app, as Robolectric's host gives it. */
    @RunWith(AppTestRunner.class)
    public static class App {
        @Test
        public void run() throws Exception {
            MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
            System.out.println("started " + app.getClass().getName() + ", worker factory "
                    + app.getWorkerFactory().getClass().getSimpleName() + ", " + ReactBridge.packages().size() + " packages");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("launched " + activity.getLocalClassName() + ", resumed " + !activity.isFinishing());

            String action = System.getProperty("broadcast", "");
            if (!action.isEmpty()) {
                ReactBridge.broadcast(action);
                System.out.println("broadcast " + action);
            }
            for (String call : System.getProperty("call", "").split(";")) {
                String spec = call.trim();
                if (spec.isEmpty()) {
                    continue;
                }
                int space = spec.indexOf(' ');
                String target = space < 0 ? spec : spec.substring(0, space);
                String json = space < 0 ? "[]" : spec.substring(space + 1).trim();
                int dot = target.lastIndexOf('.');
                String answer = ReactBridge.call(target.substring(0, dot), target.substring(dot + 1), json);
                System.out.println("call " + spec + (answer.isEmpty() ? "" : " -> " + answer));
            }
            ReactBridge.idle();
            for (String event : ReactBridge.events()) {
                System.out.println("event " + event);
            }
        }
    }
}
