// What Glide's annotation processor generates for the @GlideModule SeltatecAppGlideModule. The
// build runs no Glide processor (the generated API GlideApp/GlideRequests/GlideRequest/GlideOptions
// is kept in the tree), so this class is written out here. Glide looks it up by this name and then
// builds every RequestManager as a GlideRequests, which GlideApp's casts rely on.
package com.bumptech.glide;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

import de.seltatec.android.SeltatecAppGlideModule;

final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule
{
    private final SeltatecAppGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context)
    {
        appGlideModule = new SeltatecAppGlideModule();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder)
    {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry)
    {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled()
    {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    public Set<Class<?>> getExcludedModuleClasses()
    {
        return Collections.emptySet();
    }

    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory()
    {
        return new GeneratedRequestManagerFactory();
    }
}
