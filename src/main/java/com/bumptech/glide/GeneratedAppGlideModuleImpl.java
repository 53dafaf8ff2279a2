/*
 * Glide's generated entry point. Each lifecycle call is forwarded to one WebImageGlideModule
 * instance, no modules are excluded, and request managers are built by the WebImageRequestManager
 * constructor.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.solreno.wdt.webimage.WebImageGlideModule;
import com.solreno.wdt.webimage.WebImageRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * The class Glide looks up by name to find the app's @GlideModule, as Glide's annotation processor
 * writes it: it hands Glide WebImageGlideModule, and request managers of the app's generated API
 * (WebImageRequestManager, which WebImageGlide's casts rely on).
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final WebImageGlideModule appGlideModule = new WebImageGlideModule();

    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // The module's answer decides whether Glide also loads modules declared in the manifest.
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // A constructor reference that matches the build signature of RequestManagerFactory, so
        // every request manager Glide creates is a WebImageRequestManager.
        return WebImageRequestManager::new;
    }
}
