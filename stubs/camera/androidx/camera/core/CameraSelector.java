// Stands in for the camera: these machines have none, and CameraX cannot reach one under
// Robolectric. Only the members CameraActivity calls.
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();
    private CameraSelector() {}
}
