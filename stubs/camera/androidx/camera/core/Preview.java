// Stands in for the camera: these machines have none, and CameraX cannot reach one under
// Robolectric. Only the members CameraActivity calls; the preview shows no picture.
package androidx.camera.core;

public final class Preview {
    public interface SurfaceProvider {}
    public void setSurfaceProvider(SurfaceProvider provider) {}
    public static final class Builder {
        public Preview build() { return new Preview(); }
    }
}
