package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;

import java.util.Collections;
import java.util.Set;

import app.api.AppRequestManager;
import velvitor.android.common.MyAppGlideModule;

/**
 * What Glide's annotation processor would generate for the app's @GlideModule (Glide looks this
 * class up by name): it applies MyAppGlideModule and makes every Glide.with(...) return the app's
 * AppRequestManager, which the screens cast to.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MyAppGlideModule appGlideModule = new MyAppGlideModule();

    /**
     * The context is not stored; applyOptions and registerComponents receive their own.
     */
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
        return appGlideModule.isManifestParsingEnabled();
    }

    /**
     * These members are package-private overrides, which is why this class must sit in Glide's own
     * package.
     */
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set means no module classes are excluded.
        return Collections.emptySet();
    }

    /**
     * Glide builds its request managers through this factory. AppRequestManager::new must keep the
     * factory's constructor shape.
     */
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return AppRequestManager::new;
    }
}
