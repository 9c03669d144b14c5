/*
 * Request builder for one Glide load, typed by what the load produces, such as Bitmap or Drawable.
 * GlideRequests.as creates it, and callers chain option and model calls on it. Every override
 * forwards to RequestBuilder and narrows the returned type back to GlideRequest, so the chain
 * keeps this subclass without casts.
 */
package de.seltatec.android;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * @see de.seltatec.android.GlideApp
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType>
{
    /**
     * Package-private, so outside code gets instances only through GlideRequests. transcodeClass
     * fixes the result type the builder delivers.
     */
    GlideRequest(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context)
    {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequest<TranscodeType> addListener(RequestListener<TranscodeType> listener)
    {
        // Keeps the listeners set before and adds this one to them.
        return (GlideRequest) super.addListener(listener);
    }

    @Override
    public GlideRequest<TranscodeType> apply(BaseRequestOptions<?> options)
    {
        // Merges the given options into this request's own options. Values set in the argument
        // override those already chosen here.
        return (GlideRequest) super.apply(options);
    }

    @Override
    public GlideRequest<TranscodeType> clone()
    {
        // A copy lets one configured builder start several loads with different models without the
        // loads affecting each other.
        return (GlideRequest) super.clone();
    }

    @Override
    public GlideRequest<TranscodeType> decode(Class<?> resourceClass)
    {
        return (GlideRequest) super.decode(resourceClass);
    }

    @Override
    public GlideRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy value)
    {
        return (GlideRequest) super.diskCacheStrategy(value);
    }

    @Override
    public GlideRequest<TranscodeType> dontTransform()
    {
        // Drops every transformation chosen so far, including those that came from applied
        // options.
        return (GlideRequest) super.dontTransform();
    }

    @Override
    public GlideRequest<TranscodeType> downsample(DownsampleStrategy value)
    {
        return (GlideRequest) super.downsample(value);
    }

    /**
     * Replaces every listener set before, unlike addListener above.
     */
    @Override
    public GlideRequest<TranscodeType> listener(RequestListener<TranscodeType> listener)
    {
        return (GlideRequest) super.listener(listener);
    }

    @Override
    public GlideRequest<TranscodeType> load(Object model)
    {
        // The model is what Glide fetches, such as a Uri, File or resource id. A String argument
        // picks the overload below at compile time.
        return (GlideRequest) super.load(model);
    }

    @Override
    public GlideRequest<TranscodeType> load(String string)
    {
        return (GlideRequest) super.load(string);
    }

    @Override
    public GlideRequest<TranscodeType> optionalCenterCrop()
    {
        return (GlideRequest) super.optionalCenterCrop();
    }

    @Override
    public GlideRequest<TranscodeType> optionalCenterInside()
    {
        return (GlideRequest) super.optionalCenterInside();
    }

    @Override
    public GlideRequest<TranscodeType> optionalFitCenter()
    {
        return (GlideRequest) super.optionalFitCenter();
    }

    @Override
    public GlideRequest<TranscodeType> override(int width, int height)
    {
        // Width and height are in pixels and replace the size Glide would otherwise take from the
        // target view.
        return (GlideRequest) super.override(width, height);
    }

    @Override
    public GlideRequest<TranscodeType> priority(Priority priority)
    {
        return (GlideRequest) super.priority(priority);
    }

    @Override
    public <Y> GlideRequest<TranscodeType> set(Option<Y> option, Y value)
    {
        return (GlideRequest) super.set(option, value);
    }

    @Override
    public GlideRequest<TranscodeType> signature(Key value)
    {
        return (GlideRequest) super.signature(value);
    }

    @Override
    public GlideRequest<TranscodeType> sizeMultiplier(float multiplier)
    {
        return (GlideRequest) super.sizeMultiplier(multiplier);
    }

    @Override
    public GlideRequest<TranscodeType> skipMemoryCache(boolean value)
    {
        // Only the memory cache is skipped. The disk cache is governed by diskCacheStrategy.
        return (GlideRequest) super.skipMemoryCache(value);
    }

    @Override
    public GlideRequest<TranscodeType> transform(Transformation<Bitmap> transformation)
    {
        return (GlideRequest) super.transform(transformation);
    }

    @Override
    public GlideRequest<TranscodeType> useAnimationPool(boolean value)
    {
        return (GlideRequest) super.useAnimationPool(value);
    }
}
