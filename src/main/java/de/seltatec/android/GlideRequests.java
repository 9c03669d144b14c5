package de.seltatec.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import d2.h_2;
import d2.m_2;

import g2.f_2;

/**
 * @see de.seltatec.android.GlideApp
 */
public class GlideRequests extends RequestManager
{
    public GlideRequests(Glide glide, h_2 lifecycle, m_2 treeNode, Context context)
    {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Options that are not already GlideOptions are copied into a new GlideOptions through apply,
     * so the stored options always have the generated type.
     */
    @Override
    protected void u(f_2 options)
    {
        super.u((options instanceof GlideOptions) ? options : new GlideOptions().apply(options));
    }

    /**
     * Every typed request from this manager is built here as a GlideRequest.
     */
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass)
    {
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @Override
    public GlideRequest<Bitmap> j()
    {
        return (GlideRequest<Bitmap>) super.j();
    }

    @Override
    public GlideRequest<Drawable> k()
    {
        return (GlideRequest<Drawable>) super.k();
    }

    public GlideRequest<Drawable> loadFromString(String string)
    {
        return (GlideRequest<Drawable>) super.load(string);
    }
}
