// Stand-in for CodeScanner (com.budiyev.android.codescanner): the camera is a device, so this one takes
// its frame from the image file named by the system property "camera.frame". startPreview decodes it
// with zxing once (SINGLE is the only scan mode), on a background thread, and hands the Result to the
// DecodeCallback from there, as a camera callback would come. With no such file there is no camera and
// the ErrorCallback gets the exception. A frame without a code gives no callback. stopPreview and
// releaseResources stop a pending decode.
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class CodeScanner {
    public static final int CAMERA_BACK = -1;

    private List<BarcodeFormat> formats = new ArrayList<>();
    private boolean flashEnabled;
    private volatile DecodeCallback decodeCallback;
    private volatile ErrorCallback errorCallback;
    private volatile int generation; // a started decode stops calling back once this moves on

    public CodeScanner(Context context, CodeScannerView view) {
    }

    // A frame file has no lens to choose or focus.
    public void setCamera(int camera) { }
    public void setAutoFocusMode(AutoFocusMode mode) { }
    public void setAutoFocusEnabled(boolean enabled) { }
    public void setFormats(List<BarcodeFormat> formats) { this.formats = new ArrayList<>(formats); }
    public void setScanMode(ScanMode mode) { }
    public void setFlashEnabled(boolean enabled) { flashEnabled = enabled; }
    public boolean isFlashEnabled() { return flashEnabled; }
    public void setDecodeCallback(DecodeCallback callback) { decodeCallback = callback; }
    public void setErrorCallback(ErrorCallback callback) { errorCallback = callback; }

    public synchronized void startPreview() {
        final int run = ++generation;
        final List<BarcodeFormat> wanted = formats;
        Thread thread = new Thread(() -> preview(run, wanted), "CodeScanner");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stopPreview() {
        generation++;
    }

    public synchronized void releaseResources() {
        generation++;
    }

    private void preview(int run, List<BarcodeFormat> wanted) {
        String path = System.getProperty("camera.frame");
        BufferedImage frame;
        try {
            if (path == null || !new File(path).isFile()) throw new RuntimeException("No camera");
            frame = ImageIO.read(new File(path));
            if (frame == null) throw new RuntimeException("Unreadable camera frame: " + path);
        } catch (Exception e) {
            ErrorCallback callback = errorCallback;
            if (run == generation && callback != null) callback.onError(e);
            return;
        }
        Result result = decode(frame, wanted);
        DecodeCallback callback = decodeCallback;
        if (result != null && run == generation && callback != null) callback.onDecoded(result);
    }

    private static Result decode(BufferedImage frame, List<BarcodeFormat> wanted) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = frame.getRGB(0, 0, width, height, null, 0, width);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (!wanted.isEmpty()) hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new MultiFormatReader().decode(bitmap, hints);
        } catch (ReaderException e) {
            // The finder can miss a code in a clean generated image; read such a frame as a pure code.
            hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
            try {
                return new MultiFormatReader().decode(bitmap, hints);
            } catch (ReaderException again) {
                return null; // no code in this frame
            }
        }
    }
}
