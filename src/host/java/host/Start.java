package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.testing.TestDriver;

import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.module.model.ReactModuleInfo;
import com.solreno.wdt.MainActivity;
import com.solreno.wdt.MainApplication;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command: starts the app under Robolectric from its manifest on a phone on Wi-Fi with
 * its permissions granted (shared storage with the media provider stand-in, WorkManager run
 * through the app's worker factory), launches MainActivity, then plays the user's and
 * JavaScript's part. System properties:
 * <ul>
 * <li>{@code device[=name,...]}: the device stand-in on 127.0.0.1, trusted, with these files in its root;</li>
 * <li>{@code media=path,...}: files on shared storage (by type: a drawn photo, a WAV tone, other
 * bytes) with their MediaStore rows;</li>
 * <li>{@code call}: steps separated by ';': "Module.method [JSON arguments]", "view Name {JSON
 * props}", "start Activity {action, type, extras}", "broadcast action", "click id", "back",
 * "wait seconds"; ${device.url}, ${path:relative path}, ${uri:relative path} and the like in a
 * step stand for what this run made;</li>
 * <li>{@code broadcast}: an intent action delivered to the app's receivers first;</li>
 * <li>{@code log=tag,...}: the app's log lines of these tags, printed at the end.</li>
 * </ul>
 * It prints what each call answered, each event the app emitted, the activities started, the
 * dialogs and notifications shown, and what landed on the device.
 */
public final class Start {

    /**
     * Prints every failure's trace, then exits 0 only when JUnit reports success.
     */
    public static void main(String[] args) {
        // As Android does, a service the app binds is created and bound.
        System.setProperty("robolectric.bindRealServices", "true");
        Result result = new JUnitCore().run(App.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** One run of the app, as Robolectric's host gives it. */
    @RunWith(AppTestRunner.class)
    public static class App {
        private MainApplication app;
        private TestDriver work;
        private DeviceServer device;
        private File storage;
        /** The activities on the screen, the one in front first. */
        private final Deque<ActivityController<?>> activities = new ArrayDeque<>();
        /**
         * Intents the front activity started for a result and that have not yet been answered; an
         * entry is removed when an activity started from it finishes.
         */
        private final List<Intent> forResult = new ArrayList<>();
        /**
         * One instance per service class name, reused for later starts.
         */
        private final Map<String, Service> services = new HashMap<>();
        /**
         * Views made by "view" steps, described in end.
         */
        private final List<View> views = new ArrayList<>();
        /**
         * How many emitted events are printed already, so each event is printed once.
         */
        private int printedEvents;
        /**
         * The last dialog printed, so a dialog still showing is not printed again after every
         * settle.
         */
        private Dialog printedDialog;
        /**
         * Start id passed to onStartCommand, shared by all services; the first start gets 1.
         */
        private int startId;

        @Test
        public void run() throws Exception {
            app = (MainApplication) RuntimeEnvironment.getApplication();
            System.out.println("started " + app.getClass().getName() + ", worker factory "
                    + app.getWorkerFactory().getClass().getSimpleName() + ", " + ReactBridge.packages().size() + " packages");
            MediaStoreStandIn.install();
            storage = Phone.sharedStorage(app);
            Phone.onWifi(app);
            // Grants every permission the manifest requests, as read from the package info.
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            work = Phone.workManager(app);
            // Frames come at a device's 60 Hz, as time passes (a view may ask for one on every frame).
            ShadowChoreographer.setPaused(true);
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
            // Each media name is a path relative to shared storage.
            for (String path : list("media")) {
                Phone.media(app, new File(storage, path));
            }
            if (System.getProperty("device") != null) {
                device = DeviceServer.start();
                device.trust();
                // A bare -Ddevice is "true" to Maven: no files.
                for (String name : list("device").contains("true") ? List.<String>of() : list("device")) {
                    // Each named file is written into the app's cache, then its bytes are added to
                    // the device under the folder id "root".
                    File file = Phone.write(new File(app.getCacheDir(), name));
                    device.add("root", name, Files.readAllBytes(file.toPath()));
                }
            }
            // The finally closes the device server even when a step or the launch throws.
            try {
                // setup takes the activity through create, start and resume. It becomes the front
                // of the stack, and settle never pops this last entry.
                activities.push(Robolectric.buildActivity(MainActivity.class).setup());
                System.out.println("launched MainActivity, resumed " + !front().isFinishing());
                // As React starts its instance for the activity: the modules that ask for it are made at once (FrescoModule starts Fresco).
                for (ReactPackage reactPackage : ReactBridge.packages()) {
                    // Only TurboReactPackage gives module info here. Modules of other packages, or
                    // without the eager flag, are created when first asked for.
                    if (reactPackage instanceof TurboReactPackage) {
                        ((TurboReactPackage) reactPackage).getReactModuleInfoProvider().getReactModuleInfos().values().stream()
                                .filter(ReactModuleInfo::needsEagerInit).forEach(info -> ReactBridge.module(info.name()));
                    }
                }
                // The broadcast property is put first as a step, so it runs before every call
                // step. With broadcast=A and call=X.y [] the steps are "broadcast A" and "X.y []".
                // An unset broadcast leaves the bare "broadcast " step, which the next line skips.
                for (String step : ("broadcast " + System.getProperty("broadcast", "") + ";" + System.getProperty("call", "")).split(";")) {
                    // Also skips empty steps left by ";;" or a trailing ";".
                    if (!step.isBlank() && !step.equals("broadcast ")) {
                        step(step.trim());
                        // Settling after each step lets started activities, services and events be
                        // handled before the next step sees the screen.
                        settle();
                    }
                }
                end();
            } finally {
                if (device != null) device.close();
            }
        }

        /**
         * Splits on commas, trims, and drops blanks; an unset property gives an empty list.
         */
        private static List<String> list(String property) {
            List<String> items = new ArrayList<>();
            for (String item : System.getProperty(property, "").split(",")) {
                if (!item.isBlank()) items.add(item.trim());
            }
            return items;
        }

        private Activity front() {
            return activities.peek().get();
        }

        /**
         * Placeholders are replaced first. The verb is the text before the first space and the
         * rest is the trimmed remainder. Known verbs print the step after running, and any other
         * verb is a "Module.method" call.
         */
        private void step(String step) throws Exception {
            String spec = resolve(step);
            int space = spec.indexOf(' ');
            String verb = space < 0 ? spec : spec.substring(0, space);
            String rest = space < 0 ? "" : spec.substring(space + 1).trim();
            switch (verb) {
                case "broadcast":
                    ReactBridge.broadcast(rest);
                    break;
                case "wait":
                    // "wait 1.5" runs for 1500 ms of wall time in 20 ms rounds. Each round runs
                    // due work, settles, and moves the main looper's clock by 20 ms.
                    for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(rest) * 1000);
                         System.currentTimeMillis() < end; Thread.sleep(20)) {
                        Phone.runDueWork(app, work);
                        settle();
                        // The clock the app's timers and frames go by moves with real time.
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    }
                    break;
                case "view":
                    // The added space makes indexOf find the end when no props follow. Rest "Foo"
                    // gives 3, the length, so "{}" is used. "Foo {\"a\":1}" gives the name "Foo"
                    // and the props " {\"a\":1}".
                    int props = (rest + " ").indexOf(' ');
                    views.add(ReactBridge.view(rest.substring(0, props), props < rest.length() ? rest.substring(props) : "{}", front()));
                    break;
                case "start":
                    // Same split as for views. Math.min keeps the substring in range when no JSON
                    // follows, giving "", which props turns into {}.
                    int json = (rest + " ").indexOf(' ');
                    app.startActivity(intent(rest.substring(0, json), props(rest.substring(Math.min(json, rest.length()))))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "click":
                    View target = find(rest);
                    // find gives null both for an unknown id name and for an id with no view in
                    // the front activity.
                    if (target == null) throw new IllegalArgumentException("No view " + rest + " on the screen");
                    target.performClick();
                    break;
                case "back":
                    front().onBackPressed();
                    break;
                default:
                    // The method is after the last dot: "a.b.c" calls method "c" of module "a.b".
                    // A verb without a dot makes substring(0, -1) throw, which ends the run.
                    int dot = verb.lastIndexOf('.');
                    String answer = ReactBridge.call(verb.substring(0, dot), verb.substring(dot + 1), rest);
                    // The step is printed as written, with its placeholders unresolved; the answer
                    // is added only when non-empty.
                    System.out.println("call " + step + (answer.isEmpty() ? "" : " -> " + answer));
                    // Returning skips the plain print below, which known verbs use.
                    return;
            }
            System.out.println(step);
        }

        private static JSONObject props(String json) throws Exception {
            // Blank text counts as an empty object.
            return new JSONObject(json.isBlank() ? "{}" : json);
        }

        /** An intent for the app's activity of this (simple or full) name, from {action, type, extras}. */
        private Intent intent(String activity, JSONObject spec) throws Exception {
            Intent intent = new Intent(spec.optString("action", null));
            for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                // Matches the full class name or the part after a dot. If several activities
                // match, the last one listed wins. If none match, the intent has no component and
                // resolves by action and type.
                if (info.name.equals(activity) || info.name.endsWith("." + activity)) {
                    intent.setComponent(new ComponentName(app, info.name));
                }
            }
            intent.setType(spec.optString("type", null));
            JSONObject extras = spec.optJSONObject("extras");
            // Missing extras give an empty iterator, so the loop does nothing.
            for (Iterator<String> keys = extras == null ? new ArrayList<String>().iterator() : extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = extras.get(key);
                // Only booleans keep their JSON type; numbers and other values are put as strings
                // unless they are URIs.
                if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
                else if (value instanceof JSONArray) {
                    // A list of content or file URIs, as a share of several files carries them.
                    ArrayList<Uri> uris = new ArrayList<>();
                    for (int i = 0; i < ((JSONArray) value).length(); i++) uris.add(Uri.parse(((JSONArray) value).getString(i)));
                    intent.putParcelableArrayListExtra(key, uris);
                } else if (value.toString().matches("(content|file)://.*")) {
                    // One content or file URI, as a share of one file carries it.
                    intent.putExtra(key, Uri.parse(value.toString()));
                } else intent.putExtra(key, value.toString());
            }
            return intent;
        }

        /** A view of the front activity by its id's name. */
        private View find(String name) {
            // getIdentifier gives 0 when the app has no id of that name.
            int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
            return id == 0 ? null : front().findViewById(id);
        }

        /** Lets the app's work on the main thread run, as Android would run what it asked for. */
        private void settle() throws Exception {
            // Idling first runs the app's pending main-thread work, so the starts it issues are
            // queued before they are drained below.
            ReactBridge.idle();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                startService(started);
            }
            // For-result intents are recorded before the started activities are launched, so the
            // finishing activity's intent can be matched against them later.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(front()).getNextStartedActivityForResult()) != null; ) {
                forResult.add(r.intent);
            }
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                startActivity(started);
            }
            ActivityController<?> top = activities.peek();
            // At most one finishing activity is handled per settle, and the last activity on the
            // stack is never popped, so front always has one.
            if (top.get().isFinishing() && activities.size() > 1) {
                activities.pop();
                // The finishing activity is paused, the one below is resumed, and only then is the
                // finishing one stopped and destroyed.
                top.pause();
                Activity back = front();
                int code = shadowOf(top.get()).getResultCode();
                // The result is delivered only when this activity's intent is one the activity
                // below started for a result.
                if (forResult.remove(top.getIntent())) {
                    // The result goes back to the activity that asked for it, as it comes to the front.
                    shadowOf(back).receiveResult(top.getIntent(), code, shadowOf(top.get()).getResultIntent());
                }
                activities.peek().resume();
                top.stop().destroy();
                System.out.println("finished " + top.get().getLocalClassName() + ", result " + code);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog is printed once, and only while it shows.
            if (dialog != null && dialog != printedDialog && dialog.isShowing()) {
                printedDialog = dialog;
                System.out.println("dialog " + String.join(" | ", texts(dialog.getWindow().getDecorView(), new ArrayList<>())));
            }
            // Idling again lets events caused by the work above reach the events list before
            // printing.
            ReactBridge.idle();
            List<String> events = ReactBridge.events();
            // The events list only grows; printing from printedEvents prints just the new ones.
            for (; printedEvents < events.size(); printedEvents++) {
                System.out.println("event " + events.get(printedEvents));
            }
        }

        /**
         * Depth first in child order; collects the text of shown, non-empty TextViews into the
         * given list.
         */
        private static List<String> texts(View view, List<String> texts) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
            }
            return texts;
        }

        /** An activity the app started: its own are launched in front (or, single in their task, get the intent). */
        private void startActivity(Intent intent) throws Exception {
            // Every started activity is printed, including ones the app does not own.
            System.out.println("activity " + intent.toUri(0));
            ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), 0);
            // Activities that do not resolve, or that belong to other packages, are only printed.
            if (info == null || !info.packageName.equals(app.getPackageName())) {
                return;
            }
            ActivityController<?> top = activities.peek();
            // A non-standard launch mode whose class is already in front gets onNewIntent instead
            // of a second instance. The standard mode always stacks a new one.
            if (top.get().getClass().getName().equals(info.name) && info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
                top.newIntent(intent);
                return;
            }
            // The old front is paused but not stopped before the new activity is pushed over it.
            top.pause();
            activities.push(Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup());
        }

        /** A service the app started: its one instance (the bound one, if the app bound it) gets the intent. */
        private void startService(Intent intent) throws Exception {
            ComponentName component = intent.getComponent();
            // Intents without a component, or for another package, are ignored.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                return;
            }
            Service service = services.get(component.getClassName());
            // A stored instance that stopped itself is replaced, by the bound instance if there is
            // one, else by a new one.
            if (service == null || shadowOf(service).isStoppedBySelf()) {
                service = bound(component);
            }
            if (service == null) {
                // Only created; the start command is sent directly below, not through the
                // controller.
                service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent)
                        .create().get();
                System.out.println("service " + component.getShortClassName() + " created");
            }
            services.put(component.getClassName(), service);
            // Flags are 0, and the start id grows across all services.
            service.onStartCommand(intent, 0, ++startId);
        }

        /** The instance Robolectric made of a service the app bound, if any. */
        private static Service bound(ComponentName component) {
            // Reads Robolectric's bound-service records by reflection, through the fields
            // realBoundServices, records and service. These names must match the Robolectric in
            // use, and a component that was never bound gives null.
            Object bound = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
            Map<ComponentName, Object> records = ReflectionHelpers.getField(bound, "records");
            Object record = records.get(component);
            return record == null ? null : ReflectionHelpers.getField(record, "service");
        }

        /** ${name} or ${name:argument} in a step, for what this run made. */
        private String resolve(String step) throws Exception {
            // A name of word characters and dots, with an optional ":argument" up to the closing
            // brace. "${uri:DCIM/a.jpg}" gives the name "uri" and the argument "DCIM/a.jpg".
            Matcher m = Pattern.compile("\\$\\{([\\w.]+)(?::([^}]*))?}").matcher(step);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                // quoteReplacement keeps any $ or \ in a value literal.
                m.appendReplacement(out, Matcher.quoteReplacement(value(m.group(1), m.group(2))));
            }
            return m.appendTail(out).toString();
        }

        private String value(String name, String argument) throws Exception {
            // Every device.* name needs the server, which exists only with -Ddevice.
            if (name.startsWith("device.") && device == null) {
                throw new IllegalArgumentException("${" + name + "} needs -Ddevice");
            }
            switch (name) {
                case "device.url": return device.url();
                case "device.auth0Domain": return device.auth0Domain();
                case "device.configUrl": return device.configServiceUrl();
                case "device.clientId": return device.clientId;
                case "device.refreshToken": return device.refreshToken;
                case "device.id": return device.deviceId;
                case "device.token": return device.issueToken();
                // The id of the device file named by the argument.
                case "device.file": return device.file(argument).id;
                case "path": return new File(storage, argument).getPath();
                case "uri":
                    try (Cursor c = app.getContentResolver().query(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
                            new String[] {MediaStore.MediaColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE},
                            MediaStore.MediaColumns.DATA + " = ?", new String[] {value("path", argument)}, null)) {
                        // A path without a row fails the step.
                        if (!c.moveToFirst()) throw new IllegalArgumentException("No MediaStore row for " + argument);
                        return MediaStoreStandIn.uriOf(c.getLong(0), c.getInt(1)).toString();
                    }
                default:
                    throw new IllegalArgumentException("Unknown ${" + name + "}");
            }
        }

        /** What the run left: notifications, the files on the device, the log posts it received, the log lines asked for. */
        private void end() throws Exception {
            // The window background is named only when its drawable was made from a resource;
            // otherwise the id is 0 and nothing is added.
            android.graphics.drawable.Drawable background = front().getWindow().getDecorView().getBackground();
            int backgroundId = background == null ? 0 : shadowOf(background).getCreatedFromResId();
            System.out.println("front " + front().getLocalClassName()
                    + (backgroundId > 0 ? ", window background " + app.getResources().getResourceEntryName(backgroundId) : ""));
            for (View view : views) {
                List<String> texts = texts(view, new ArrayList<>());
                // Each view is reported with its id, class, laid-out size in pixels, its image's
                // intrinsic size if it is an ImageView, and its texts.
                System.out.println("view " + view.getId() + " " + view.getClass().getSimpleName() + " " + view.getWidth()
                        + "x" + view.getHeight() + (view instanceof ImageView ? ((ImageView) view).getDrawable() == null
                        ? ", no image" : ", image " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x"
                        + ((ImageView) view).getDrawable().getIntrinsicHeight() : "")
                        + (texts.isEmpty() ? "" : ", text " + String.join(" | ", texts)));
            }
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                // Title and text come from the notification's extras; a missing one prints as
                // null.
                System.out.println("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            if (device != null) {
                // Lists the device from its root folder with an empty path prefix.
                landed("root", "");
                for (String post : device.logPosts()) {
                    System.out.println("sumo " + post);
                }
            }
            for (String tag : list("log")) {
                // Only the tags named in the log property are printed, in the order given.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                    System.out.println("log " + tag + ": " + item.msg);
                }
            }
        }

        private void landed(String folderId, String path) throws Exception {
            // Depth first, with folder names joined by "/": a file b.jpg in folder a prints as
            // "device a/b.jpg" with its size. Files not yet complete are marked.
            for (DeviceServer.Entry entry : device.list(folderId)) {
                if (entry.isFolder()) {
                    landed(entry.id, path + entry.name + "/");
                } else {
                    System.out.println("device " + path + entry.name + " " + Files.size(entry.path()) + " bytes"
                            + (entry.complete ? "" : " (incomplete)"));
                }
            }
        }
    }
}
