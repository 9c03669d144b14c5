package svg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.caverock.androidsvg.SVG;

/**
 * An SVG image loaded by SvgLoader.
 */
public class SvgImage {

    // size in dp for images that declare neither width/height nor a viewBox
    private static final float DEFAULT_SIZE = 24;

    private final SVG svg;

    SvgImage(SVG svg) {
        this.svg = svg;
    }

    /**
     * Renders the image into a drawable. The document size (width/height, else the viewBox) is
     * taken as dp and scaled with the display density of the context.
     */
    public Drawable getDrawable(Context context) {
        float width = svg.getDocumentWidth();
        float height = svg.getDocumentHeight();
        RectF viewBox = svg.getDocumentViewBox();
        if (width <= 0) {
            width = viewBox != null ? viewBox.width() : DEFAULT_SIZE;
        }
        if (height <= 0) {
            height = viewBox != null ? viewBox.height() : DEFAULT_SIZE;
        }

        float density = context.getResources().getDisplayMetrics().density;
        int pixelWidth = Math.max(1, Math.round(width * density));
        int pixelHeight = Math.max(1, Math.round(height * density));

        Bitmap bitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
        svg.renderToCanvas(new Canvas(bitmap), new RectF(0, 0, pixelWidth, pixelHeight));
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
