/*
 * Shows an image loaded through Glide in a plain ImageView for React Native. setSource keeps each
 * view's source map. After each prop update, onAfterUpdateTransaction reads that map, sizes the
 * request and starts the load into the view. A shared static listener reports failures to
 * JavaScript as onLocalImageError, and dropping a view cancels its request.
 */
package com.solreno.wdt.localimage;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.solreno.wdt.webimage.WebImageGlide;

import j3.i_2;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A React native view manager which displays an image as result.
 **/
class LocalImageViewManager extends SimpleViewManager<ImageView> {
    static final String REACT_CLASS = "LocalImageView";

    /**
     * Divisor applied after the dp-to-pixel conversion; it equals 2.0, so a request asks for half
     * the on-screen pixel size. For example, 100 dp at density 3.0 gives 300 px, then 150 px.
     */
    private static final float IMAGE_QUALITY = 72.0f / 36.0f;

    /**
     * One source per view, held weakly by view. setSource stores it, and
     * onAfterUpdateTransaction reads the one stored for that view.
     */
    private final Map<ImageView, ReadableMap> mSources = new WeakHashMap<>();

    /*
     * Returns true when the view has no react context or its current activity is missing, destroyed or finishing.
     */
    private boolean isActivityDestroyed(ImageView view) {
        ThemedReactContext context = (ThemedReactContext) view.getContext();
        if (context == null) {
            return true;
        } else {
            Activity currentActivity = context.getCurrentActivity();
            return (currentActivity == null || currentActivity.isDestroyed() || currentActivity.isFinishing());
        }
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> mapNested = new HashMap<>();
        // The registrationName must match the event name that onLoadFailed sends, or JavaScript
        // never receives the error.
        mapNested.put("registrationName", "onLocalImageError");
        map.put("onLocalImageError", mapNested);
        return map;
    }

    @Override
    protected ImageView createViewInstance(ThemedReactContext reactContext) {

        // Force limited memory category for Glide
        Glide.d(reactContext).setMemoryCategory(MemoryCategory.LOW);

        return new ImageView(reactContext);
    }

    @Override
    protected void onAfterUpdateTransaction(ImageView view) {
        super.onAfterUpdateTransaction(view);

        if (isActivityDestroyed(view))
            return;

        // No load starts until setSource has stored a map for this view, so updating other props
        // alone does nothing.
        ReadableMap mSource = mSources.get(view);
        if (mSource == null)
            return;

        String source = mSource.getString("uri");

        RequestOptions glideOptions = new RequestOptions().g().c();

        // Both sizes must be present and above zero. If either is missing or zero, no override or
        // max size is set and Glide picks the size.
        if (mSource.hasKey("width") && mSource.getInt("width") > 0 && mSource.hasKey("height") && mSource.getInt("height") > 0) {
            // Traced: width 33 dp at density 2.625 gives 86.625, truncated to 86 px, then divided
            // by 2.0 to give 43 px.
            int width = (int) (dpToPx(mSource.getInt("width")) / IMAGE_QUALITY);
            int height = (int) (dpToPx(mSource.getInt("height")) / IMAGE_QUALITY);

            // ImageView honours these max sizes only when adjustViewBounds is on, and ignores them
            // otherwise.
            view.setMaxWidth(width);
            view.setMaxHeight(height);

            glideOptions = glideOptions.override(width, height);
        }

        // Going through WebImageGlide keeps the chain typed as WebImageRequestBuilder, and the one
        // static mListener is passed to E0 on every load.
        WebImageGlide.with(view).load(source).apply(glideOptions).E0(mListener).into(view);
    }

    @Override
    public void onDropViewInstance(ImageView view) {
        super.onDropViewInstance(view);

        // Skip when the activity is already gone
        if (isActivityDestroyed(view)) {
            return;
        }

        // In the event this view is destroyed while a request is ongoing, release the resources from causing a leak
        Glide.with(view).clear(view);
    }

    private int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @r7.a_2(name = "source")
    public void setSource(ImageView view, ReadableMap source) {
        if (source == null) { // Keep the previous source when none is given
            return;
        }
        mSources.put(view, source);
    }

    private static final RequestListener<Drawable> mListener = new RequestListener<Drawable>() {
        @Override
        public boolean onResourceReady(Drawable resource, Object model, i_2<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            // Returning false lets Glide finish its normal handling and set the image on the
            // target.
            return false;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, i_2<Drawable> target, boolean isFirstResource) {
            // Only targets of type j3.f_2 with a non-null exception are reported, and the view
            // taken from the target is cast to ImageView.
            if (target instanceof j3.f_2 && e != null) {

                // Handle error
                ImageView view = (ImageView) ((j3.f_2) target).h();

                WritableMap error = Arguments.createMap();

                // The statusCode is always 0, so the message carries the only detail.
                error.putInt("statusCode", 0);
                error.putString("message", e.getMessage());

                WritableMap event = Arguments.createMap();
                event.putMap("error", error);

                ((ThemedReactContext) view.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(
                        view.getId(),
                        "onLocalImageError",
                        event);
            }

            // Returning false still lets Glide run its own failure handling, such as showing an
            // error drawable.
            return false;
        }
    };

}
