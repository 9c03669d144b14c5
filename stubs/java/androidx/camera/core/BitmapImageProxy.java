// Stand-in for CameraX (androidx.camera): a camera is a device, so its frames come from the image
// file named by the setting "camera_image_file" (see ProcessCameraProvider). This is the frame
// handed to the analyzer: one picture of that file, upright.
package androidx.camera.core;

import android.graphics.Bitmap;

final class BitmapImageProxy implements ImageProxy
{
    private final Bitmap bitmap;
    private final Runnable onClose;
    private boolean closed = false;

    BitmapImageProxy(Bitmap bitmap, Runnable onClose)
    {
        this.bitmap = bitmap;
        this.onClose = onClose;
    }

    @Override
    public synchronized void close()
    {
        if (!closed)
        {
            closed = true;
            onClose.run();
        }
    }

    @Override
    public int getWidth()
    {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight()
    {
        return bitmap.getHeight();
    }

    @Override
    public ImageInfo getImageInfo()
    {
        return () -> 0;
    }

    @Override
    public Bitmap toBitmap()
    {
        return bitmap;
    }
}
