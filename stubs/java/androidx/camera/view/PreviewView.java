// Stand-in for CameraX (androidx.camera): a camera is a device, so the preview shows the frames of
// the image file named by the setting "camera_image_file" (see ProcessCameraProvider).
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout
{
    private final ImageView frameView;

    public PreviewView(Context context)
    {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        frameView = new ImageView(context);
        frameView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(frameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Preview.SurfaceProvider getSurfaceProvider()
    {
        return frame -> frameView.setImageBitmap(frame);
    }
}
