// Stands in for the camera: these machines have none, and CameraX cannot reach one under
// Robolectric. Only the members CameraActivity calls; binding attaches nothing.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(new ProcessCameraProvider());
    }
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, Preview preview, ImageCapture capture) {}
}
