// Stand-in for CameraX (androidx.camera): a camera is a device, so this camera films a picture.
// Its frames are the image file named by the setting "camera_image_file": the system property of
// that name, else the app's default SharedPreferences key of that name. While a bound use case's
// lifecycle is started, each frame interval the file is read and handed to the use case (a missing
// or unreadable file gives no frame). Without such a setting when a use case is bound, the camera
// sends no frames for it. getInstance answers the provider itself (CameraX answers a Guava
// ListenableFuture, and Guava is not on the app's class path).
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider
{
    public static final String CAMERA_IMAGE_FILE = "camera_image_file";

    static final long FRAME_INTERVAL_MS = 300;

    private static ProcessCameraProvider instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static synchronized ProcessCameraProvider getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ProcessCameraProvider(context);
        }
        return instance;
    }

    public void bindToLifecycle(final LifecycleOwner owner, CameraSelector cameraSelector, UseCase... useCases)
    {
        for (final UseCase useCase : useCases)
        {
            if (bound.contains(useCase))
            {
                continue;
            }
            bound.add(useCase);
            if (frameFile() != null)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!bound.contains(useCase))
                        {
                            return;
                        }
                        Lifecycle.State state = owner.getLifecycle().getCurrentState();
                        if (state == Lifecycle.State.DESTROYED)
                        {
                            bound.remove(useCase);
                            return;
                        }
                        if (state.isAtLeast(Lifecycle.State.STARTED))
                        {
                            Bitmap frame = readFrame();
                            if (frame != null)
                            {
                                useCase.onFrame(frame);
                            }
                        }
                        mainHandler.postDelayed(this, FRAME_INTERVAL_MS);
                    }
                });
            }
        }
    }

    public void unbind(UseCase... useCases)
    {
        for (UseCase useCase : useCases)
        {
            bound.remove(useCase);
        }
    }

    private String frameFile()
    {
        String file = System.getProperty(CAMERA_IMAGE_FILE);
        if (file == null || file.isEmpty())
        {
            file = PreferenceManager.getDefaultSharedPreferences(context).getString(CAMERA_IMAGE_FILE, null);
        }
        return file == null || file.isEmpty() ? null : file;
    }

    private Bitmap readFrame()
    {
        String file = frameFile();
        return file == null ? null : BitmapFactory.decodeFile(file);
    }
}
