/*
 * Holds one ReactApplicationContext per application in static state. It is initialized with a
 * proxy CatalystInstance whose catalyst handler answers the bridge calls that modules make. JS
 * module proxies append to events, queue threads run work at once or on the main looper, and
 * native-module lookups go back to module. module searches the host's packages by JS name and
 * caches what it finds in modules. call and view reach modules and view managers through it,
 * converting JSON arguments with fromJson, toMap and toArray and results back with toJson and
 * plain. module and view call context() first, so a new application resets the cache and events
 * before either is read.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Host part: plays the JavaScript side of React Native for the app's native modules, which the
 * JVM cannot run. It gives the modules a React context bound to the app's own React host, finds a
 * module by its JS name in the app's package list, calls a @ReactMethod with JSON arguments, and
 * records what JavaScript would receive: promise and callback results, and each event emitted.
 * Use it on the Robolectric main thread (in a test of host.AppTestRunner, or the start command).
 */
public final class ReactBridge {

    /**
     * Reused while it belongs to the current application; when Robolectric's application object
     * changes, it is replaced and modules and events are cleared.
     */
    private static ReactApplicationContext context;
    /**
     * Modules keyed by JS name in creation order; getNativeModules returns, and moduleOf searches,
     * in this order.
     */
    private static final Map<String, NativeModule> modules = new LinkedHashMap<>();
    /**
     * Copy-on-write, so events added while a caller iterates the list returned by events() do not
     * raise ConcurrentModificationException.
     */
    private static final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The last React tag handed out; view adds 2 before each use, so tags run 3, 5, 7 and so on,
     * and context() never resets it.
     */
    private static int viewTag = 1;

    private ReactBridge() {
    }

    /** The app's React context, made once and set as its React host's current context. */
    public static synchronized ReactApplicationContext context() {
        Application app = RuntimeEnvironment.getApplication();
        // Identity comparison: a different application object means a new test.
        if (context == null || context.getApplicationContext() != app) {
            // A new test is a new process with a new app: its React context and modules are new too.
            modules.clear();
            events.clear();
            context = new ReactApplicationContext(app);
            // Wires the context to a proxy instance, so getJSModule and native-module lookups made
            // through this context reach catalyst below.
            context.initializeWithInstance(proxy(CatalystInstance.class, ReactBridge::catalyst));
            try {
                ReactInstanceManager manager = host().getReactInstanceManager();
                // mCurrentReactContext is private, so it is written reflectively; code that asks
                // the manager for its current context then gets this one. A missing field or
                // method surfaces as IllegalStateException.
                Field current = ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
                current.setAccessible(true);
                current.set(manager, context);
                // As React's own set-up of a new context does: it gets the activity in front.
                Method lifecycle = ReactInstanceManager.class.getDeclaredMethod("moveReactContextToCurrentLifecycleState");
                lifecycle.setAccessible(true);
                lifecycle.invoke(manager);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return context;
    }

    /** The app's React Native package list, as its ReactNativeHost gives it. */
    @SuppressWarnings("unchecked")
    public static List<ReactPackage> packages() {
        try {
            // getPackages is protected, hence reflection; the method is looked up on
            // ReactNativeHost, and invoke still dispatches to the app host's override.
            Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
            getPackages.setAccessible(true);
            return (List<ReactPackage>) getPackages.invoke(host());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The registered native module with this JS name, created and initialized once; null if none. */
    public static synchronized NativeModule module(String name) {
        // Called first so that a changed application clears the cache before it is read.
        ReactApplicationContext reactContext = context();
        NativeModule found = modules.get(name);
        if (found != null) {
            return found;
        }
        // Packages are searched in list order; the first package that yields the name wins, and
        // only its module is initialized and cached.
        for (ReactPackage reactPackage : packages()) {
            if (reactPackage instanceof TurboReactPackage) {
                TurboReactPackage turbo = (TurboReactPackage) reactPackage;
                // A TurboReactPackage is asked to create only the requested module, after its
                // module-info map confirms the name; if getModule still returns null, the search
                // moves on to the next package.
                if (turbo.getReactModuleInfoProvider().getReactModuleInfos().containsKey(name)) {
                    found = turbo.getModule(name, reactContext);
                }
            } else {
                // Other packages create all their modules on every search. Only a module with the
                // matching name is kept, the last one if several match, and the rest are dropped
                // uninitialized.
                for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                    if (module.getName().equals(name)) {
                        found = module;
                    }
                }
            }
            if (found != null) {
                // initialize runs once per module per context, because later lookups return the
                // cached instance first.
                found.initialize();
                modules.put(name, found);
                return found;
            }
        }
        // Misses are not cached, so every later lookup of a missing name searches all packages
        // again.
        return null;
    }

    /**
     * Calls a module's @ReactMethod with arguments given as a JSON array (a Promise or Callback
     * parameter is filled in, not given) and returns what it sent back: "resolve <json>",
     * "reject <code> <message>", "callback <json array>", or "" for a method that has neither.
     * Waits up to 30 seconds for an answer, running the main looper meanwhile.
     */
    public static String call(String moduleName, String methodName, String jsonArgs) throws Exception {
        NativeModule module = module(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        Method method = null;
        // As React Native does, the annotation may stand on a spec class the module extends.
        for (Class<?> type = module.getClass(); type != null && method == null; type = type.getSuperclass()) {
            for (Method declared : type.getDeclaredMethods()) {
                if (declared.getName().equals(methodName) && declared.isAnnotationPresent(ReactMethod.class)) {
                    method = declared;
                }
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + methodName);
        }
        // Lets non-public methods and classes be invoked.
        method.setAccessible(true);
        // A null or empty argument string means no arguments.
        JSONArray json = new JSONArray(jsonArgs == null || jsonArgs.isEmpty() ? "[]" : jsonArgs);
        CompletableFuture<String> answer = new CompletableFuture<>();
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean answers = false;
        // i walks the Java parameters and j only the JSON values, because Promise and Callback
        // parameters take no JSON slot. For (String id, double n, Promise p) with ["a", 2], id
        // gets "a", n gets 2.0 and p a recording proxy. Missing JSON values become null, false or
        // 0 through fromJson.
        for (int i = 0, j = 0; i < types.length; i++) {
            if (types[i] == Promise.class) {
                // Only the first answer counts, since complete ignores later ones. resolve records
                // its value as JSON, and any other Promise method records all of its arguments
                // through Arrays.toString.
                args[i] = proxy(Promise.class, (name, values) -> answer.complete(name.equals("resolve")
                        ? "resolve " + toJson(values[0]) : "reject " + Arrays.toString(values)));
                answers = true;
            } else if (types[i] == Callback.class) {
                // All callback arguments are recorded together as one JSON array.
                args[i] = (Callback) values -> answer.complete("callback " + toJson(Arrays.asList(values)));
                answers = true;
            } else {
                args[i] = fromJson(json.opt(j++), types[i]);
            }
        }
        // An exception thrown by the module arrives as InvocationTargetException and propagates to
        // the caller.
        method.invoke(module, args);
        if (!answers) {
            // Methods without a Promise or Callback return once the main looper has run what they
            // posted.
            idle();
            return "";
        }
        long deadline = System.currentTimeMillis() + 30_000;
        // Work a module posts to the main looper runs only inside idle(), so sleeping alone would
        // never let such answers arrive. On timeout the result is the string "no answer", not an
        // exception.
        while (!answer.isDone() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        return answer.isDone() ? answer.get() : "no answer";
    }

    /**
     * Shows a registered view as React does: the view manager of this name in the app's package
     * list creates it with the props given as JSON, and it is added to the activity's content.
     * The events it sends are recorded with the others, as "RCTEventEmitter.receiveEvent [tag,name,data]".
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static View view(String name, String jsonProps, Activity activity) throws Exception {
        // Each package creates its view managers afresh for this search; the first manager whose
        // name matches creates the view.
        for (ReactPackage reactPackage : packages()) {
            for (ViewManager manager : reactPackage.createViewManagers(context())) {
                if (manager.getName().equals(name)) {
                    // React tags of the classic renderer are odd.
                    View view = manager.createView(viewTag += 2, new ThemedReactContext(context(), activity),
                            new ReactStylesDiffMap(toMap(new JSONObject(jsonProps))), null, null);
                    activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    // Runs what creating and adding the view posted to the main looper before the
                    // view is returned.
                    idle();
                    return view;
                }
            }
        }
        throw new IllegalArgumentException("No view manager " + name);
    }

    /** Sends a broadcast to the app's receivers (those of the manifest among them) and runs what it starts. */
    public static void broadcast(String action) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action));
        // Lets the receivers, and whatever they post to the main looper, run before this returns.
        idle();
    }

    /** Each event the app emitted to JavaScript, as "<name> <json>", oldest first. */
    public static List<String> events() {
        // Returns the live list, not a copy: it keeps growing with later events and is emptied
        // when context() makes a new context.
        return events;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        // Runs only tasks due by the looper's current clock; delayed ones wait until the clock
        // advances.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ReactNativeHost host() {
        // The application must implement ReactApplication, or the cast throws ClassCastException.
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
    }

    /**
     * Like InvocationHandler, but it gets the method name and a never-null argument array and may
     * throw checked exceptions.
     */
    private interface Handler {
        Object handle(String method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler handler) {
        // The proxy is defined in the interface's own class loader so that the interface is
        // visible to it.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            // Object methods never reach the handler: equals compares identity, hashCode is the
            // identity hash, and toString, the only other Object method a proxy forwards, gives
            // the interface's simple name.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? self == args[0] : method.getName().equals("hashCode")
                        ? System.identityHashCode(self) : type.getSimpleName();
            }
            Object result = handler.handle(method.getName(), args == null ? new Object[0] : args);
            Class<?> returned = method.getReturnType();
            // A null result for a primitive return type would make the proxy throw
            // NullPointerException, so boolean gets false and other primitives get 0.
            return result != null || !returned.isPrimitive() ? result : returned == boolean.class ? false : 0;
        });
    }

    /** The bridge's instance: its JS modules record what is sent to JavaScript. */
    private static Object catalyst(String method, Object[] args) {
        // Only these CatalystInstance methods are answered; any other returns null, which proxy
        // turns into false or 0 for primitive return types.
        switch (method) {
            case "getJSModule":
                Class<?> jsModule = (Class<?>) args[0];
                // Each request makes a new proxy for the JS module interface, whose calls are
                // recorded rather than run.
                return proxy(jsModule, (name, values) -> {
                    // A two-argument emit is recorded as "<event> <json>", so emit("state",
                    // "done") gives: state "done". Any other call is recorded as
                    // "<Interface>.<method> [json,...]".
                    events.add(values.length == 2 && name.equals("emit")
                            ? values[0] + " " + toJson(values[1])
                            : jsModule.getSimpleName() + "." + name + " " + Arrays.stream(values).map(ReactBridge::toJson)
                            .collect(java.util.stream.Collectors.joining(",", "[", "]")));
                    return null;
                });
            case "getReactQueueConfiguration":
                // One queue proxy serves every non-UI thread and runs work immediately on the
                // caller's thread.
                MessageQueueThread queue = proxy(MessageQueueThread.class, ReactBridge::queue);
                // The UI queue is the main thread's: work for it is posted there, as React's own queue does.
                MessageQueueThread ui = proxy(MessageQueueThread.class, (name, values) -> name.equals("runOnQueue")
                        ? new android.os.Handler(Looper.getMainLooper()).post((Runnable) values[0]) : queue(name, values));
                // destroy does nothing; every getter other than getUIQueueThread returns the
                // immediate queue.
                return proxy(ReactQueueConfiguration.class, (name, values) -> name.equals("destroy") ? null
                        : name.equals("getUIQueueThread") ? ui : queue);
            case "getNativeModule":
                // A lookup by name goes through module() and one by class through moduleOf().
                return args[0] instanceof String ? module((String) args[0]) : moduleOf((Class<?>) args[0]);
            case "hasNativeModule":
                // hasNativeModule may create and cache the module as a side effect, because
                // moduleOf falls back to module().
                return moduleOf((Class<?>) args[0]) != null;
            case "getNativeModules":
                // Returns a copy holding only the modules created so far.
                return new ArrayList<>(modules.values());
            default:
                return null;
        }
    }

    /**
     * A module by its class: the instance already made, else, for this program's modules, the one
     * that a JS call by its @ReactModule name finds. React's own modules are not made here, as a
     * search by name makes the modules of the packages that it passes.
     */
    private static NativeModule moduleOf(Class<?> type) {
        // Takes the first cached module that is an instance of the class, in creation order.
        NativeModule made = modules.values().stream().filter(type::isInstance).findFirst().orElse(null);
        // A class outside com.facebook.react. must carry @ReactModule; without one, getAnnotation
        // returns null and name() throws NullPointerException.
        return made != null || type.getName().startsWith("com.facebook.react.") ? made
                : module(type.getAnnotation(ReactModule.class).name());
    }

    /** The bridge's threads: work for them runs at once on the caller's thread. */
    private static Object queue(String method, Object[] args) throws Exception {
        switch (method) {
            case "runOnQueue":
                ((Runnable) args[0]).run();
                return true;
            case "callOnQueue":
                // The Callable runs now and its value is wrapped in an already completed future;
                // if it throws, the exception reaches the caller instead of being held in the
                // future.
                return CompletableFuture.completedFuture(((java.util.concurrent.Callable<?>) args[0]).call());
            case "isOnThread":
            // Every thread check passes, so assertions that code runs on a particular React thread
            // hold.
            case "isIdle":
                return true;
            default:
                return null;
        }
    }

    private static Object fromJson(Object value, Class<?> type) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            // A JSON null or missing value becomes null for object types, false for boolean and
            // Integer 0 for other primitives, which invoke widens to the declared type.
            return type == boolean.class ? false : type.isPrimitive() ? 0 : null;
        }
        // The casts assume the JSON matches the declared shape, an object for ReadableMap and an
        // array for ReadableArray; otherwise ClassCastException is thrown.
        if (type == ReadableMap.class) {
            return toMap((JSONObject) value);
        }
        if (type == ReadableArray.class) {
            return toArray((JSONArray) value);
        }
        // Numbers narrow to the declared type, so 2.7 passed for an int parameter becomes 2.
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return ((Number) value).floatValue();
        }
        if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        }
        // Strings, booleans and anything else pass through unchanged; a type mismatch makes invoke
        // throw IllegalArgumentException.
        return value;
    }

    /** JSON as the native bridge hands it to a module: React Native's native maps and arrays, numbers as doubles. */
    private static WritableNativeMap toMap(JSONObject json) throws Exception {
        WritableNativeMap map = new WritableNativeMap();
        // Keys follow JSONObject's iteration order, and every number, integral or not, is stored
        // with putDouble, so 3 becomes 3.0.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, toMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, toArray((JSONArray) value));
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value == JSONObject.NULL) {
                map.putNull(key);
            } else {
                // Any remaining value, in practice a string, is stored through toString.
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    /**
     * Same conversion as toMap, applied element by element with the matching push methods.
     */
    private static WritableNativeArray toArray(JSONArray json) throws Exception {
        WritableNativeArray array = new WritableNativeArray();
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(toMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(toArray((JSONArray) value));
            } else if (value instanceof Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value == JSONObject.NULL) {
                array.pushNull();
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }

    private static String toJson(Object value) {
        // plain first turns React maps and arrays into Java collections, which wrap then makes
        // into JSON objects and arrays. A bare string is quoted so that "5" and 5 stay distinct. A
        // null value wraps to JSONObject.NULL and prints as null.
        Object wrapped = JSONObject.wrap(plain(value));
        return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
    }

    /** React Native's maps and arrays, at any depth, as Java maps and lists; a throwable as its text. */
    private static Object plain(Object value) {
        if (value instanceof ReadableMap) {
            // Readable values are flattened to HashMap or ArrayList and then fall through to the
            // recursion below, which also reaches nested values.
            value = ((ReadableMap) value).toHashMap();
        } else if (value instanceof ReadableArray) {
            value = ((ReadableArray) value).toArrayList();
        } else if (value instanceof Throwable) {
            // A throwable becomes its toString, for example "java.io.IOException: gone".
            return value.toString();
        }
        if (value instanceof Map) {
            // Keys are turned into strings and their order is kept, so the JSON keys follow the
            // source map's iteration order.
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        return value instanceof List ? ((List<?>) value).stream().map(ReactBridge::plain).collect(java.util.stream.Collectors.toList()) : value;
    }
}
