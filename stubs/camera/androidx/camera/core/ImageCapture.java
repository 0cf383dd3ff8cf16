// Stands in for the camera: these machines have none, and CameraX cannot reach one under
// Robolectric. Only the members CameraActivity calls. A capture writes a plain JPEG, one solid
// colour, to the file asked for and reports on the given executor.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    public void setTargetRotation(int rotation) {}

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(120, 130, 125));
        try (FileOutputStream out = new FileOutputStream(options.file)) {
            if (!picture.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new java.io.IOException("JPEG not written");
            executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Capture failed", e)));
        }
    }

    public static final class Builder {
        public Builder setCaptureMode(int captureMode) { return this; }
        public ImageCapture build() { return new ImageCapture(); }
    }

    public static final class OutputFileOptions {
        final File file;
        OutputFileOptions(File file) { this.file = file; }
        public static final class Builder {
            private final File file;
            public Builder(File file) { this.file = file; }
            public OutputFileOptions build() { return new OutputFileOptions(file); }
        }
    }

    public static final class OutputFileResults {}

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults results);
        void onError(ImageCaptureException exception);
    }
}
