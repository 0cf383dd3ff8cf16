// Stands in for the camera: these machines have none, and CameraX cannot reach one under
// Robolectric. Only the members CameraActivity calls.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message, Throwable cause) { super(message, cause); }
}
