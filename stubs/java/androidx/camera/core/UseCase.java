// Stand-in for CameraX (androidx.camera): a camera is a device, so its frames come from the image
// file named by the setting "camera_image_file" (see ProcessCameraProvider).
package androidx.camera.core;

import android.graphics.Bitmap;

public abstract class UseCase
{
    /**
     * Stand-in glue (not CameraX API): ProcessCameraProvider hands each frame of the image file to
     * the use cases bound to a started lifecycle.
     */
    public abstract void onFrame(Bitmap frame);
}
