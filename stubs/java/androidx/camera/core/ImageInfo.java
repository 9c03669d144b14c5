// Stand-in for CameraX (androidx.camera): a camera is a device, so its frames come from the image
// file named by the setting "camera_image_file" (see ProcessCameraProvider).
package androidx.camera.core;

public interface ImageInfo
{
    int getRotationDegrees();
}
