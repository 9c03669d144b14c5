// Stand-in for PhotoView (com.github.chrisbanes:PhotoView): not served (JitPack); a plain ImageView
// without pinch zoom, the project makes only ImageView calls on it.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView
{
    public PhotoView(Context context)
    {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
