/*
 * Event dispatcher for the image-editing SDK. It resolves which registered event set class handles
 * an event, and on init it constructs each module's INIT class with the shared settings holder.
 * getEventSetClass looks up the event's runtime class in the $EventAccessorMap map and climbs the
 * superclass chain until an entry is found. @Keep preserves the constructor through code
 * shrinking.
 */
package com.solreno.wdt;

import androidx.annotation.CallSuper;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class IMGLYEvents extends ImglyEventDispatcher {
    @Keep
    public IMGLYEvents(@NonNull StateHandler stateHandler) {
        super(stateHandler);
    }

    @Override
    @Nullable
    protected Class<?> getEventSetClass(@NonNull final Object event) {
        // Walk up the class hierarchy until an event set class is registered
        Class<?> eventClass = event.getClass();
        // Example: if an event of class B extends A and only A is registered, the first lookup for
        // B returns null, the loop moves to A, finds it and exits. The search stops once Object
        // has been looked up, and it returns null if nothing along the chain is registered.
        Class<?> eventSetClass = ly.img.android.events.$EventAccessorMap.a.get(eventClass);
        while (eventSetClass == null) {
            eventClass = eventClass.getSuperclass();
            eventSetClass = ly.img.android.events.$EventAccessorMap.a.get(eventClass);
            if (eventClass == null || eventClass == Object.class) {
                break;
            }
        }
        return eventSetClass;
    }

    @Override
    @CallSuper
    public void init(@NonNull SettingsHolderInterface settingsHolderInterface) {
        // The created objects are discarded, so only what each constructor does with
        // settingsHolderInterface has any effect.
        new ly.img.android.pesdk.backend.frame.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.backend.overlay.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.assets.filter.basic.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.assets.font.text_design.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.ui.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.ui.text_design.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.assets.font.basic.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.ui.text.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.ui.sticker.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.ui.focus.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.assets.font.smart_sticker.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.backend.text_design.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.ui.overlay.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.assets.overlay.basic.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.assets.font.shared.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.assets.sticker.emoticons.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.ui.adjustment.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.ui.frame.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.ui.brush.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.assets.frame.basic.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.ui.transform.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.assets.sticker.shapes.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.ui.photo_main.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.ui.filter.INIT(settingsHolderInterface);
        new ly.img.android.pesdk.ui.all.INIT(settingsHolderInterface);
    }
}
