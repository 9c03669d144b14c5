// Stand-in for CameraX (androidx.camera): a camera is a device, so its frames come from the image
// file named by the setting "camera_image_file" (see ProcessCameraProvider).
package androidx.camera.core;

import android.graphics.Bitmap;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase
{
    public interface Analyzer
    {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;
    /** Like CameraX's default strategy: a new frame only once the analyzer closed the last one. */
    private final AtomicBoolean frameOpen = new AtomicBoolean(false);

    private ImageAnalysis()
    {
    }

    public static final class Builder
    {
        public ImageAnalysis build()
        {
            return new ImageAnalysis();
        }
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer)
    {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    public void onFrame(Bitmap frame)
    {
        final Analyzer currentAnalyzer = analyzer;
        if (currentAnalyzer == null || !frameOpen.compareAndSet(false, true))
        {
            return;
        }
        final ImageProxy image = new BitmapImageProxy(frame, () -> frameOpen.set(false));
        executor.execute(() -> currentAnalyzer.analyze(image));
    }
}
