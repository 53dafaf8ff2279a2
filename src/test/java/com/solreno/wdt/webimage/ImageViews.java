/*
 * Hosts the image view tests. A ReactApplicationContext is initialized with a proxy bridge that
 * records every receiveEvent call, then resumed on a set-up activity. show() makes a view with a
 * package's first view manager, attaches it at 100 x 100 and applies the props. waitFor runs the
 * main looper until a condition holds, and png() makes a small test image.
 */
package com.solreno.wdt.webimage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host side of the image view tests: a React context on a resumed activity, whose JS bridge
 * records each view event, and views made by a package's view manager as React would make them.
 */
public final class ImageViews {
    /**
     * Holds the argument array of each receiveEvent call, in the order the calls arrived.
     */
    public final List<Object[]> events = new ArrayList<>();
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private int tag = 1;

    public ImageViews() {
        // The context is given the proxy bridge before it is resumed, so modules and views already
        // find a bridge at resume.
        context.initializeWithInstance(bridge(CatalystInstance.class));
        context.onHostResume(activity);
    }

    @SuppressWarnings("unchecked")
    private <T> T bridge(Class<T> type) {
        // Handles every call on the proxied interface. receiveEvent is recorded and returns null.
        // getJSModule, and any method returning an interface, gets a new proxy of that interface,
        // so nested calls come back here. boolean methods give false, other primitive methods give
        // 0, and everything else gives null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> returns = method.getReturnType();
            if (method.getName().equals("receiveEvent")) events.add(args);
            else if (method.getName().equals("getJSModule")) return bridge((Class<?>) args[0]);
            else if (returns.isInterface()) return bridge(returns);
            else if (returns == boolean.class) return false;
            else if (returns.isPrimitive() && returns != void.class) return 0;
            return null;
        });
    }

    /** A view of the package's first view manager, shown at 100 x 100, given its props. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ImageView show(ReactPackage reactPackage, JavaOnlyMap props) {
        // Uses only the first manager the package returns.
        ViewManager manager = reactPackage.createViewManagers(context).get(0);
        // tag++ hands out tags 1, 2, 3 in turn across the views of one host.
        ImageView view = (ImageView) manager.createView(tag++, new ThemedReactContext(context, activity), null, null, null);
        activity.addContentView(view, new ViewGroup.LayoutParams(100, 100));
        manager.updateProperties(view, new ReactStylesDiffMap(props));
        return view;
    }

    /** Runs the main looper, where Glide's loads end, until done holds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Times out after 10 seconds of real time. Each round runs the queued main-looper work,
        // then sleeps 10 ms so Glide's background threads can finish.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes an 8 x 8 RGB image as PNG bytes.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
