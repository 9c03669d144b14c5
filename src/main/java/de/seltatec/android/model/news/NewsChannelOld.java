/*
 * Empty class that declares no fields, methods or constructors.
 */
package de.seltatec.android.model.news;

public class NewsChannelOld
{
}
