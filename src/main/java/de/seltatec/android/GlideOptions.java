package de.seltatec.android;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;

import g2.a_2;
import g2.f_2;

import n1.c_2;
import n1.d_2;
import n1.h_2;

import q1.j_2;

import x1.l_2;

/**
 * @see de.seltatec.android.GlideApp
 */
public final class GlideOptions extends f_2
{
    /**
     * Every override only forwards to f_2 and narrows the return type, so chained calls keep
     * GlideOptions without a cast at the caller.
     */
    @Override
    public GlideOptions b0(c_2 value)
    {
        return (GlideOptions) super.b0(value);
    }

    @Override
    public GlideOptions sizeMultiplier(float multiplier)
    {
        return (GlideOptions) super.sizeMultiplier(multiplier);
    }

    @Override
    public GlideOptions d0(boolean value)
    {
        return (GlideOptions) super.d0(value);
    }

    @Override
    public GlideOptions f0(h_2<Bitmap> transformation)
    {
        return (GlideOptions) super.f0(transformation);
    }

    @Override
    public GlideOptions i0(boolean value)
    {
        return (GlideOptions) super.i0(value);
    }

    @Override
    public GlideOptions apply(a_2<?> options)
    {
        return (GlideOptions) super.apply(options);
    }

    @Override
    public GlideOptions d()
    {
        return (GlideOptions) super.d();
    }

    /**
     * The copy must be a GlideOptions too; if f_2 returned another class, this cast would throw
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
    public GlideOptions h(j_2 value)
    {
        return (GlideOptions) super.h(value);
    }

    @Override
    public GlideOptions i()
    {
        return (GlideOptions) super.i();
    }

    @Override
    public GlideOptions j(l_2 value)
    {
        return (GlideOptions) super.j(value);
    }

    @Override
    public GlideOptions P()
    {
        return (GlideOptions) super.P();
    }

    @Override
    public GlideOptions Q()
    {
        return (GlideOptions) super.Q();
    }

    @Override
    public GlideOptions R()
    {
        return (GlideOptions) super.R();
    }

    @Override
    public GlideOptions S()
    {
        return (GlideOptions) super.S();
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

    /**
     * Y binds the option to the type of its value, so a mismatched value is rejected at compile
     * time.
     */
    @Override
    public <Y> GlideOptions set(d_2<Y> option, Y value)
    {
        return (GlideOptions) super.set(option, value);
    }
}
