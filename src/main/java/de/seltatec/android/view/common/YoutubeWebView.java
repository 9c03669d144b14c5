package de.seltatec.android.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Web view that plays an embedded YouTube player; the news detail loads the player's iframe into
 * it and tears it down when the screen closes.
 */
public class YoutubeWebView extends WebView
{
    public YoutubeWebView(Context context)
    {
        super(context);
    }

    public YoutubeWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public YoutubeWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
