/*
 * Request manager that hands out GlideRequest builders and keeps its default options as
 * GlideOptions, so loads started from it carry the subclass types.
 */
package de.seltatec.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import com.bumptech.glide.request.RequestOptions;

/**
 * @see de.seltatec.android.GlideApp
 */
public class GlideRequests extends RequestManager
{
    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context)
    {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(RequestOptions options)
    {
        // A plain RequestOptions is copied into a new GlideOptions through apply. A GlideOptions
        // passes through unchanged.
        super.setRequestOptions((options instanceof GlideOptions) ? options : new GlideOptions().apply(options));
    }

    @Override
    public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass)
    {
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @Override
    public GlideRequest<Bitmap> asBitmap()
    {
        // The cast works because RequestManager builds this through as, which this class overrides
        // to create a GlideRequest.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequest<Drawable> asDrawable()
    {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    public GlideRequest<Drawable> load(String string)
    {
        // Starts a Drawable request for the given string model.
        return (GlideRequest<Drawable>) super.load(string);
    }
}
