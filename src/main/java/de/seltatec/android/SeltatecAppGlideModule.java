package de.seltatec.android;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * No overrides; the module keeps every default of AppGlideModule.
 */
@GlideModule
public class SeltatecAppGlideModule extends AppGlideModule
{
}
