// Stand-in for an ExoPlayer internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package surfaces;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.concurrent.CopyOnWriteArrayList;

import v1.SurfaceConsumer;

public final class SurfaceTextureHolder {
    public Surface surface;
    public SurfaceTexture surfaceTexture;
    public final CopyOnWriteArrayList<SurfaceConsumer> renderers = new CopyOnWriteArrayList<>();
}
