/*
 * Turns CameraX frames into decoded code text. The constructor fixes the ZXing formats for the
 * chosen mode once. processImage then converts each frame to ARGB pixels, decodes it, draws the
 * code's points on the overlay and passes the text to the receiver. stop only sets a flag, so
 * later frames are closed without being decoded.
 */
package de.seltatec.android.view.basket.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Decodes each camera frame with ZXing, looking only for the codes of the chosen mode, and hands
 * the text of a decoded code to the receiver. Every frame is closed after processing.
 */
public class BarcodeScannerProcessor implements VisionImageProcessor {

    public enum ScanningMode {
        /** Rectangular product codes (EAN, UPC, Code 128 and the like). */
        BARCODE,
        /** Square QR codes. */
        QR
    }

    private final ExchangeScannedData receiver;
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Set by stop; processImage checks it before doing any work.
     */
    private boolean stopped = false;

    public BarcodeScannerProcessor(Context context, ExchangeScannedData receiver, ScanningMode scanningMode) {
        this.receiver = receiver;

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (scanningMode == ScanningMode.QR) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        } else {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(
                    BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                    BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                    BarcodeFormat.CODABAR, BarcodeFormat.ITF));
        }
        // TRY_HARDER makes ZXing search each frame more thoroughly, at the cost of more time per
        // frame.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    @Override
    public void processImage(final ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException {
        try {
            // Returning here still closes the frame through the outer finally.
            if (stopped) {
                return;
            }
            Bitmap bitmap = image.toBitmap();
            if (bitmap == null) {
                throw new MlKitException("Frame has no image", MlKitException.INVALID_ARGUMENT);
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Holds one int per pixel; a 640x480 frame needs 307200 entries.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            Result result;
            try {
                // decodeWithState reuses the hints set in the constructor instead of resetting
                // them on each call.
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            } catch (ReaderException e) {
                // no code of the chosen kind in this frame
                graphicOverlay.clear();
                return;
            } finally {
                // Runs after both a hit and a miss, so no state from one frame carries over to the
                // next.
                reader.reset();
            }

            Log.d("SELTATEC", "scanned " + result.getBarcodeFormat() + ": " + result.getText());
            List<float[]> points = new ArrayList<>();
            // ZXing may return no points, or null entries, and both are skipped.
            if (result.getResultPoints() != null) {
                for (ResultPoint point : result.getResultPoints()) {
                    if (point != null) {
                        points.add(new float[] { point.getX(), point.getY() });
                    }
                }
            }
            graphicOverlay.setPoints(points);
            // Called for every frame that decodes, so a code held in view reaches the receiver
            // repeatedly.
            receiver.onScannedData(result.getText());
        } finally {
            // Closing the frame is what lets CameraX deliver the next one, so this runs even on
            // early returns and exceptions.
            image.close();
        }
    }

    @Override
    public void stop() {
        stopped = true;
    }
}
