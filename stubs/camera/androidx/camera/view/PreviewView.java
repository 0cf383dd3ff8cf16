// Stands in for the camera: these machines have none, and CameraX cannot reach one under
// Robolectric. Only the members CameraActivity calls; the preview is a plain dark area.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.camera.core.Preview;

public class PreviewView extends View {
    public PreviewView(Context context) { super(context); setBackgroundColor(Color.rgb(40, 44, 42)); }
    public Preview.SurfaceProvider getSurfaceProvider() { return new Preview.SurfaceProvider() {}; }
}
