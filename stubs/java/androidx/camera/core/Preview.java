// Stand-in for CameraX (androidx.camera): a camera is a device, so its frames come from the image
// file named by the setting "camera_image_file" (see ProcessCameraProvider).
package androidx.camera.core;

import android.graphics.Bitmap;

public final class Preview extends UseCase
{
    /** Stand-in: receives each frame to show (CameraX hands a Surface request instead). */
    public interface SurfaceProvider
    {
        void onFrameAvailable(Bitmap frame);
    }

    private SurfaceProvider surfaceProvider;

    private Preview()
    {
    }

    public static final class Builder
    {
        public Preview build()
        {
            return new Preview();
        }
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider)
    {
        this.surfaceProvider = surfaceProvider;
    }

    @Override
    public void onFrame(Bitmap frame)
    {
        if (surfaceProvider != null)
        {
            surfaceProvider.onFrameAvailable(frame);
        }
    }
}
