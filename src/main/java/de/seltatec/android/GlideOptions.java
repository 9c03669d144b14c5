/*
 * Option set for Glide image loads that extends RequestOptions so that every chained setter keeps
 * returning GlideOptions. Each override hands the actual state change to the library.
 * GlideRequests stores its default options as this type and wraps a plain RequestOptions through
 * apply when needed.
 */
package de.seltatec.android;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * @see de.seltatec.android.GlideApp
 */
public final class GlideOptions extends RequestOptions
{
    /**
     * Every override only forwards to RequestOptions and narrows the return type, so chained calls keep
     * GlideOptions without a cast at the caller.
     */
    @Override
    public GlideOptions signature(Key value)
    {
        // The key becomes part of the cache key, so a new signature makes earlier cached results
        // miss. The cast holds because the super call returns either this object or, after
        // autoClone, a copy made by clone, which keeps the runtime class.
        return (GlideOptions) super.signature(value);
    }

    @Override
    public GlideOptions sizeMultiplier(float multiplier)
    {
        // Glide requires a multiplier between 0 and 1. For example, 0.5 on a 200 by 100 target
        // decodes at 100 by 50.
        return (GlideOptions) super.sizeMultiplier(multiplier);
    }

    @Override
    public GlideOptions skipMemoryCache(boolean value)
    {
        return (GlideOptions) super.skipMemoryCache(value);
    }

    @Override
    public GlideOptions transform(Transformation<Bitmap> transformation)
    {
        return (GlideOptions) super.transform(transformation);
    }

    @Override
    public GlideOptions useAnimationPool(boolean value)
    {
        return (GlideOptions) super.useAnimationPool(value);
    }

    @Override
    public GlideOptions apply(BaseRequestOptions<?> options)
    {
        // Copies the options set in the argument onto this object. Values set in the argument win
        // over values already held here.
        return (GlideOptions) super.apply(options);
    }

    @Override
    public GlideOptions autoClone()
    {
        // Once the options are locked, later setters work on a copy instead of throwing.
        return (GlideOptions) super.autoClone();
    }

    /**
     * The copy must be a GlideOptions too; if RequestOptions returned another class, this cast would throw
     * ClassCastException.
     */
    @Override
    public GlideOptions clone()
    {
        return (GlideOptions) super.clone();
    }

    @Override
    public GlideOptions decode(Class<?> resourceClass)
    {
        return (GlideOptions) super.decode(resourceClass);
    }

    @Override
    public GlideOptions diskCacheStrategy(DiskCacheStrategy value)
    {
        return (GlideOptions) super.diskCacheStrategy(value);
    }

    @Override
    public GlideOptions dontTransform()
    {
        return (GlideOptions) super.dontTransform();
    }

    @Override
    public GlideOptions downsample(DownsampleStrategy value)
    {
        return (GlideOptions) super.downsample(value);
    }

    @Override
    public GlideOptions lock()
    {
        // Locked options throw IllegalStateException on further changes unless autoClone was
        // called first.
        return (GlideOptions) super.lock();
    }

    @Override
    public GlideOptions optionalCenterCrop()
    {
        // Unlike centerCrop, the optional variant is skipped for resource types Glide has no
        // transformation for, instead of failing.
        return (GlideOptions) super.optionalCenterCrop();
    }

    @Override
    public GlideOptions optionalCenterInside()
    {
        return (GlideOptions) super.optionalCenterInside();
    }

    @Override
    public GlideOptions optionalFitCenter()
    {
        return (GlideOptions) super.optionalFitCenter();
    }

    @Override
    public GlideOptions override(int width, int height)
    {
        return (GlideOptions) super.override(width, height);
    }

    @Override
    public GlideOptions priority(Priority priority)
    {
        return (GlideOptions) super.priority(priority);
    }

    @Override
    public <Y> GlideOptions set(Option<Y> option, Y value)
    {
        // Setting the same Option again replaces its earlier value.
        return (GlideOptions) super.set(option, value);
    }
}
