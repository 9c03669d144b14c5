package de.seltatec.android;

import e2.a_2;

/**
 * No overrides; the module keeps every default of a_2.
 */
public class SeltatecAppGlideModule extends a_2
{
}
