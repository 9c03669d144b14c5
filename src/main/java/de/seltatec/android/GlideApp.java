package de.seltatec.android;

import android.app.Activity;
import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Entry points of the generated Glide API returning {@link GlideRequests}.
 * */
public final class GlideApp
{
    /**
     * Not instantiable; use the static with methods.
     */
    private GlideApp()
    {
    }

    /**
     * The cast throws ClassCastException unless Glide.with returns a GlideRequests.
     */
    public static GlideRequests with(Activity activity)
    {
        return (GlideRequests) Glide.with(activity);
    }

    public static GlideRequests with(Context context)
    {
        return (GlideRequests) Glide.with(context);
    }

    public static GlideRequests with(androidx.fragment.app.Fragment fragment)
    {
        return (GlideRequests) Glide.with(fragment);
    }
}
