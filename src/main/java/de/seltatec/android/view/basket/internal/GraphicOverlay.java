package de.seltatec.android.view.basket.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawn over the camera preview: marks the points of the last decoded code. Points are given in
 * the coordinates of the analysed image and scaled like the preview, which fills the view and is
 * centred; front camera images are mirrored.
 */
public class GraphicOverlay extends View {

    private final Paint paint = new Paint();
    private final List<float[]> points = new ArrayList<>();

    private int imageWidth;
    private int imageHeight;
    private boolean isImageFlipped;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF00C853);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Sets the size of the images the points refer to, upright, and whether they are mirrored.
     */
    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.isImageFlipped = isFlipped;
        postInvalidate();
    }

    /**
     * Replaces the marked points; each is {x, y} in image coordinates.
     */
    public void setPoints(List<float[]> imagePoints) {
        points.clear();
        points.addAll(imagePoints);
        postInvalidate();
    }

    public void clear() {
        points.clear();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        float scale = Math.max((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
        float offsetX = (getWidth() - imageWidth * scale) / 2;
        float offsetY = (getHeight() - imageHeight * scale) / 2;
        float radius = 6 * getResources().getDisplayMetrics().density;
        for (float[] point : points) {
            float x = point[0] * scale + offsetX;
            if (isImageFlipped) {
                x = getWidth() - x;
            }
            canvas.drawCircle(x, point[1] * scale + offsetY, radius, paint);
        }
    }
}
