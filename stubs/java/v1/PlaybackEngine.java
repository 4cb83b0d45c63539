// Stand-in for an ExoPlayer internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package v1;

import android.view.Surface;

public class PlaybackEngine {
    public void setVideoSurface(Surface surface) {
    }

    public void deliver(int type, Object payload) throws ExoPlaybackException {
    }
}
