package de.seltatec.android;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import g2.a_2;
import g2.e_2;

import n1.c_2;
import n1.d_2;
import n1.h_2;

import q1.j_2;

import x1.l_2;

/**
 * @see de.seltatec.android.GlideApp
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType>
{
    /**
     * Package-private; instances are created by GlideRequests.as with that manager's glide and
     * context.
     */
    GlideRequest(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context)
    {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Each override forwards to RequestBuilder and narrows the return type. The raw cast is
     * unchecked for TranscodeType, which stays whatever the builder was created with.
     */
    @Override
    public GlideRequest<TranscodeType> j0(e_2<TranscodeType> listener)
    {
        return (GlideRequest) super.j0(listener);
    }

    @Override
    public GlideRequest<TranscodeType> apply(a_2<?> options)
    {
        return (GlideRequest) super.apply(options);
    }

    /**
     * The copy is cast back to GlideRequest, so a chain continued on it stays typed.
     */
    @Override
    public GlideRequest<TranscodeType> clone()
    {
        return (GlideRequest) super.clone();
    }

    @Override
    public GlideRequest<TranscodeType> decode(Class<?> resourceClass)
    {
        return (GlideRequest) super.decode(resourceClass);
    }

    @Override
    public GlideRequest<TranscodeType> h(j_2 value)
    {
        return (GlideRequest) super.h(value);
    }

    @Override
    public GlideRequest<TranscodeType> i()
    {
        return (GlideRequest) super.i();
    }

    @Override
    public GlideRequest<TranscodeType> j(l_2 value)
    {
        return (GlideRequest) super.j(value);
    }

    /**
     * Not an override; this name forwards to w0, which is a different call from j0 above.
     */
    public GlideRequest<TranscodeType> withListener(e_2<TranscodeType> listener)
    {
        return (GlideRequest) super.w0(listener);
    }

    /**
     * Accepts any model object; load below is the String-typed variant.
     */
    @Override
    public GlideRequest<TranscodeType> x0(Object model)
    {
        return (GlideRequest) super.x0(model);
    }

    @Override
    public GlideRequest<TranscodeType> load(String string)
    {
        return (GlideRequest) super.load(string);
    }

    @Override
    public GlideRequest<TranscodeType> Q()
    {
        return (GlideRequest) super.Q();
    }

    @Override
    public GlideRequest<TranscodeType> R()
    {
        return (GlideRequest) super.R();
    }

    @Override
    public GlideRequest<TranscodeType> S()
    {
        return (GlideRequest) super.S();
    }

    @Override
    public GlideRequest<TranscodeType> override(int width, int height)
    {
        return (GlideRequest) super.override(width, height);
    }

    @Override
    public GlideRequest<TranscodeType> priority(Priority priority)
    {
        return (GlideRequest) super.priority(priority);
    }

    /**
     * Y ties the option to the type of its value, checked at compile time.
     */
    @Override
    public <Y> GlideRequest<TranscodeType> set(d_2<Y> option, Y value)
    {
        return (GlideRequest) super.set(option, value);
    }

    @Override
    public GlideRequest<TranscodeType> b0(c_2 value)
    {
        return (GlideRequest) super.b0(value);
    }

    @Override
    public GlideRequest<TranscodeType> sizeMultiplier(float multiplier)
    {
        return (GlideRequest) super.sizeMultiplier(multiplier);
    }

    @Override
    public GlideRequest<TranscodeType> d0(boolean value)
    {
        return (GlideRequest) super.d0(value);
    }

    @Override
    public GlideRequest<TranscodeType> f0(h_2<Bitmap> transformation)
    {
        return (GlideRequest) super.f0(transformation);
    }

    @Override
    public GlideRequest<TranscodeType> i0(boolean value)
    {
        return (GlideRequest) super.i0(value);
    }
}
