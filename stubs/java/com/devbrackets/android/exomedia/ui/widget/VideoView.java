// Stand-in for ExoMedia (com.devbrackets.android:exomedia): not served; plays through the platform
// android.widget.VideoView (setVideoURI, start, ... are the platform's).
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;

/**
 * ExoMedia's own VideoView is a RelativeLayout around its own player, but this one is the platform
 * VideoView. Its setOnPreparedListener overload passes the platform's prepared callback on without
 * the MediaPlayer.
 */
public class VideoView extends android.widget.VideoView
{
    public VideoView(Context context)
    {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPreparedListener(final OnPreparedListener listener)
    {
        setOnPreparedListener(listener == null ? null : new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer)
            {
                listener.onPrepared();
            }
        });
    }
}
