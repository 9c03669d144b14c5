package de.seltatec.android.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view for book covers: its height follows its measured width times the image ratio
 * (height / width), so every cover cell of a grid gets the same shape.
 */
public class CoverImageView extends ImageView
{
    private float imageRatio = 0f;

    public CoverImageView(Context context)
    {
        super(context);
    }

    public CoverImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CoverImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Height divided by width; 0 or a value that is not finite keeps the normal measuring.
     */
    public void setImageRatio(float imageRatio)
    {
        this.imageRatio = imageRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (imageRatio > 0f && !Float.isInfinite(imageRatio) && !Float.isNaN(imageRatio))
        {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, Math.round(width * imageRatio));
        }
    }
}
