package de.seltatec.android.view.basket.internal;

import androidx.camera.core.ImageProxy;

/** An interface to process camera images. */
public interface VisionImageProcessor {

    /** Processes an {@link ImageProxy} and uses the given overlay for the results. */
    public void processImage(final ImageProxy image, GraphicOverlay graphicOverlay) throws com.google.mlkit.common.MlKitException;

    /** Stops processing. */
    public void stop();
}
